// Stand-in for the outside framework's cn.cerc.ui.other.AliyunOssProcess (picture processing of the Aliyun OSS
// cloud storage): resizes pictures kept in the local folder named by the setting oss.root.
package cn.cerc.ui.other;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import cn.cerc.db.core.ServerConfig;

/**
 * How a stored picture is shown: at most that wide, with that JPEG quality. {@link #build(String)}
 * turns the address of a picture stored in the folder {@code oss.root} (an address relative to
 * the folder's site {@code oss.site}) into the address of a copy made to measure,
 * kept beside it; other addresses are returned as they are.
 */
public class AliyunOssProcess {
    private int width;
    private int quality = 100;

    public AliyunOssProcess setWidth(int width) {
        this.width = width;
        return this;
    }

    /** JPEG quality, 1..100. */
    public AliyunOssProcess setQuality(int quality) {
        this.quality = quality;
        return this;
    }

    /** The address of the processed picture. */
    public String build(String src) {
        String folder = ServerConfig.getProperty("oss.root");
        String site = ServerConfig.getProperty("oss.site", "FrmUploadFile.download?path=");
        if (folder == null || src == null || !src.startsWith(site))
            return src;
        String name = src.substring(site.length());
        File source = new File(folder, name);
        String target = name.replaceAll("(\\.\\w+)?$", String.format("_w%d_q%d.jpg", width, quality));
        File output = new File(folder, target);
        try {
            // Aliyun OSS resizes a picture on request and stores no copy. This stub instead writes
            // a resized JPEG file into the oss.root folder and links to that file.
            if (!output.exists() && source.isFile())
                resize(source, output);
        } catch (IOException e) {
            return src;
        }
        return output.exists() ? site + target : src;
    }

    private void resize(File source, File output) throws IOException {
        BufferedImage image = ImageIO.read(source);
        if (image == null)
            throw new IOException("not a picture: " + source);
        int w = width > 0 && width < image.getWidth() ? width : image.getWidth();
        int h = image.getHeight() * w / image.getWidth();
        BufferedImage copy = new BufferedImage(w, Math.max(h, 1), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = copy.createGraphics();
        g.drawImage(image, 0, 0, w, Math.max(h, 1), null);
        g.dispose();
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpg");
        ImageWriter writer = writers.next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality / 100f);
        try (ImageOutputStream out = ImageIO.createImageOutputStream(output)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(copy, null, null), param);
        } finally {
            writer.dispose();
        }
    }
}
