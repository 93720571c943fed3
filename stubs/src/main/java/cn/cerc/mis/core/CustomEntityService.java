// Replacement for the outside framework's cn.cerc.mis.core.CustomEntityService: a one-method service whose input
// and output are typed by entity classes (head in, body in, head out, body out).
package cn.cerc.mis.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.springframework.aop.support.AopUtils;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;

/**
 * Called as "SvrName.execute": the head of the input becomes a HI entity (its fields by name), each
 * body row a BI entity; validateHeadIn may refuse the head (its fields not given are "" or an
 * empty date), then process runs.
 */
public abstract class CustomEntityService<HI extends CustomEntity, BI extends CustomEntity, HO extends CustomEntity, BO extends CustomEntity>
        implements IService {

    public DataSet execute(IHandle handle, DataSet dataIn) throws Exception {
        HI headIn = withDefaults(dataIn.head().asEntity(entityClass(0)));
        validateHeadIn(headIn);
        List<BI> bodyIn = new ArrayList<>();
        Class<BI> bodyClass = entityClass(1);
        for (DataRow row : dataIn.records())
            bodyIn.add(row.asEntity(bodyClass));
        return process(handle, headIn, bodyIn);
    }

    protected abstract DataSet process(IHandle handle, HI headIn, List<BI> bodyIn) throws Exception;

    protected void validateHeadIn(HI headIn) throws DataValidateException {
    }

    public Class<BO> getBodyOutClass() {
        return entityClass(3);
    }

    /** Fields not given in the input hold "" or an empty date, not null. */
    private static <T> T withDefaults(T entity) throws IllegalAccessException {
        for (Field field : entity.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()))
                continue;
            field.setAccessible(true);
            if (field.get(entity) != null)
                continue;
            if (field.getType() == String.class)
                field.set(entity, "");
            else if (field.getType() == FastDate.class)
                field.set(entity, new FastDate(""));
            else if (field.getType() == Datetime.class)
                field.set(entity, new Datetime(""));
        }
        return entity;
    }

    /** The entity class given as the index-th type argument of the subclass. */
    @SuppressWarnings("unchecked")
    private <T> Class<T> entityClass(int index) {
        Class<?> clazz = AopUtils.getTargetClass(this);
        while (clazz.getSuperclass() != CustomEntityService.class)
            clazz = clazz.getSuperclass();
        Type type = ((ParameterizedType) clazz.getGenericSuperclass()).getActualTypeArguments()[index];
        return (Class<T>) type;
    }
}
