// Replacement for the outside framework's cn.cerc.mis.client.ServiceSign: names a service method ("SvrName.method")
// and calls it in this process.
package cn.cerc.mis.client;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.IService;

/**
 * Registries keep signs as shared constants, so a call never changes the sign: it returns a new
 * sign that holds the result. The service is the Spring bean whose class has the simple name
 * before the dot; the text after the dot is the method.
 */
public class ServiceSign {
    private static final Logger log = LoggerFactory.getLogger(ServiceSign.class);
    private final String id;
    private final DataSet dataOut;

    public ServiceSign(String id) {
        this(id, null);
    }

    private ServiceSign(String id, DataSet dataOut) {
        this.id = id;
        this.dataOut = dataOut;
    }

    /** Calls with headIn as the head of the service's input. */
    public ServiceSign callLocal(IHandle handle, DataRow headIn) {
        DataSet dataIn = new DataSet();
        dataIn.head().copyValues(headIn);
        return callLocal(handle, dataIn);
    }

    public ServiceSign callLocal(IHandle handle, DataSet dataIn) {
        return new ServiceSign(id, call(handle, dataIn));
    }

    /** True when the call succeeded (its output's state is 1). */
    public boolean isOk() {
        return dataOut != null && dataOut.state() == 1;
    }

    public boolean isFail() {
        return !isOk();
    }

    /** The failure's message (or what the service wrote to its output). */
    public String message() {
        return dataOut == null ? "" : dataOut.message();
    }

    /** The service's output; after a failure, a data set holding only the message. */
    public DataSet dataOut() {
        return dataOut;
    }

    private DataSet call(IHandle handle, DataSet dataIn) {
        int dot = id.lastIndexOf('.');
        Object bean = dot < 0 ? null : Application.getBean(id.substring(0, dot));
        String method = id.substring(dot + 1);
        try {
            if (bean instanceof CustomService service) {
                service.setSession(handle.getSession());
                service.setDataIn(dataIn);
                Object ok = service.getClass().getMethod(method).invoke(service);
                return Boolean.TRUE.equals(ok) ? service.dataOut().setOk() : service.dataOut().setState(0);
            }
            if (bean instanceof IService service) {
                // method(IHandle, DataRow) gets the head of the input, method(IHandle, DataSet) all of it
                Method func = findMethod(service.getClass(), method, DataRow.class);
                Object out = func != null ? func.invoke(service, handle, dataIn.head())
                        : service.getClass().getMethod(method, IHandle.class, DataSet.class).invoke(service, handle, dataIn);
                return out != null ? (DataSet) out : fail("服务 " + id + " 没有返回结果");
            }
            return fail("找不到服务：" + id);
        } catch (NoSuchMethodException e) {
            return fail("找不到服务：" + id);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException || cause instanceof Error)
                log.error("service {} failed", id, cause);
            return fail(cause.getMessage() != null ? cause.getMessage() : cause.toString());
        } catch (IllegalAccessException e) {
            return fail(e.toString());
        }
    }

    private static Method findMethod(Class<?> clazz, String name, Class<?> argType) {
        try {
            return clazz.getMethod(name, IHandle.class, argType);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static DataSet fail(String message) {
        return new DataSet().setMessage(message).setState(0);
    }
}
