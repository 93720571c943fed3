// Replacement for the outside framework's cn.cerc.mis.client.ServiceSign: names a service method ("SvrName.method")
// and calls it in this process.
package cn.cerc.mis.client;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.ServiceException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.OperatorData;
import cn.cerc.mis.security.Operators;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;

/**
 * Registries keep signs as shared constants, so a call never changes the sign: it returns a new
 * sign that holds the result. The service is the Spring bean whose class has the simple name
 * before the dot; the text after the dot is the method. Before the method runs, the @Permission
 * (with @Operators) of the class and the method are checked against the session, and the
 * @DataValidate(s) of the method against the head of the input. The sign of a call made works for
 * the caller's session, so it can be the handle of a further call.
 */
public class ServiceSign implements IHandle {
    private static final Logger log = LoggerFactory.getLogger(ServiceSign.class);
    private final String id;
    private IHandle handle;
    private final DataSet dataIn;
    private final DataSet dataOut;

    public ServiceSign(String id) {
        this(id, null, null, null);
    }

    private ServiceSign(String id, IHandle handle, DataSet dataIn, DataSet dataOut) {
        this.id = id;
        this.handle = handle;
        this.dataIn = dataIn;
        this.dataOut = dataOut;
    }

    @Override
    public ISession getSession() {
        return handle == null ? null : handle.getSession();
    }

    @Override
    public void setSession(ISession session) {
        this.handle = new Handle(session);
    }

    public String id() {
        return id;
    }

    public ServiceSign callLocal(IHandle handle) {
        return callLocal(handle, new DataSet());
    }

    /** Calls with headIn as the head of the service's input. */
    public ServiceSign callLocal(IHandle handle, DataRow headIn) {
        DataSet dataIn = new DataSet();
        dataIn.head().copyValues(headIn);
        return callLocal(handle, dataIn);
    }

    /** The result comes with its cursor on the first row (fetch() starts there), as a result read off the wire would. */
    public ServiceSign callLocal(IHandle handle, DataSet dataIn) {
        return new ServiceSign(id, handle, dataIn, call(id, handle, dataIn).first());
    }

    /** The other servers of the system are not here: their services run in this process as well. */
    public ServiceSign callRemote(IHandle token) {
        return callLocal(token);
    }

    public ServiceSign callRemote(IHandle token, DataRow headIn) {
        return callLocal(token, headIn);
    }

    public ServiceSign callRemote(IHandle token, DataSet dataIn) {
        return callLocal(token, dataIn);
    }

    /** True when the call succeeded (its output's state is 1). */
    public boolean isOk() {
        return dataOut != null && dataOut.state() == 1;
    }

    public boolean isFail() {
        return !isOk();
    }

    /** True when the call failed; then the message is handed to the action first. */
    public boolean isFail(Consumer<String> action) {
        if (isFail())
            action.accept(message());
        return isFail();
    }

    public ServiceSign isOkElseThrow() throws ServiceExecuteException {
        if (isFail())
            throw new ServiceExecuteException(message());
        return this;
    }

    /** The failure's message (or what the service wrote to its output). */
    public String message() {
        return dataOut == null ? "" : dataOut.message();
    }

    /** The input of the call made. */
    public DataSet dataIn() {
        return dataIn;
    }

    /** The service's output; after a failure, a data set holding only the message. */
    public DataSet dataOut() {
        return dataOut;
    }

    public DataSet getDataOutElseThrow() throws ServiceExecuteException {
        return isOkElseThrow().dataOut;
    }

    public DataRow getHeadOutElseThrow() throws ServiceExecuteException {
        return isOkElseThrow().dataOut.head();
    }

    /** Keeps the input of the call made for the export action that reruns it, see ServiceExport. */
    public String getExportKey() {
        return ServiceExport.build(handle, dataIn);
    }

    /**
     * Prints the service's signs as they are declared in a registry (one line each for the public
     * methods that a ServiceSign can call), for pasting into the registry.
     */
    public static void buildSourceCode(Class<?> clazz) {
        String name = clazz.getSimpleName();
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("public static class %s {%n", name));
        for (Method method : clazz.getDeclaredMethods()) {
            var args = method.getParameterTypes();
            boolean local = CustomService.class.isAssignableFrom(clazz) ? args.length == 0
                    : args.length == 2 && args[0] == IHandle.class && (args[1] == DataRow.class || args[1] == DataSet.class);
            if (local && java.lang.reflect.Modifier.isPublic(method.getModifiers()))
                sb.append(String.format("    public static final ServiceSign %s = new ServiceSign(\"%s.%s\");%n",
                        method.getName(), name, method.getName()));
        }
        sb.append("}");
        System.out.println(sb);
    }

    static DataSet call(String id, IHandle handle, DataSet dataIn) {
        int dot = id.lastIndexOf('.');
        Object bean = dot < 0 ? null : Application.getBean(id.substring(0, dot));
        String name = id.substring(dot + 1);
        if (!(bean instanceof CustomService || bean instanceof IService))
            return fail("找不到服务：" + id);
        // CustomService: method() reading dataIn(); else (or also) method(IHandle, DataRow) gets the
        // head of the input, method(IHandle, DataSet) all of it
        Method method = bean instanceof CustomService ? findMethod(bean.getClass(), name) : null;
        boolean row = false;
        if (method == null)
            row = (method = findMethod(bean.getClass(), name, IHandle.class, DataRow.class)) != null;
        if (method == null)
            method = findMethod(bean.getClass(), name, IHandle.class, DataSet.class);
        if (method == null)
            return fail("找不到服务：" + id);
        try {
            check(handle, method, dataIn);
            CustomService service = bean instanceof CustomService item ? item : null;
            if (service != null) {
                service.setSession(handle.getSession());
                service.setDataIn(dataIn);
            }
            Object out = method.getParameterCount() == 0 ? method.invoke(bean)
                    : method.invoke(bean, handle, row ? dataIn.head() : dataIn);
            if (out instanceof DataSet ds)
                return ds;
            DataSet result = service != null ? service.dataOut() : new DataSet();
            if (Boolean.TRUE.equals(out))
                return result.setOk();
            if (result.message().isEmpty())
                result.setMessage("服务 " + id + (out == null ? " 没有返回结果" : " 执行失败"));
            return result.setState(0);
        } catch (DataValidateException | SecurityException e) {
            return fail(e.getMessage());
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Error || cause instanceof RuntimeException && !(cause instanceof ServiceException))
                log.error("service {} failed", id, cause);
            return fail(cause.getMessage() != null ? cause.getMessage() : cause.toString());
        } catch (IllegalAccessException e) {
            return fail(e.toString());
        }
    }

    /** The permission of the service class and method, then the required fields of the input head. */
    private static void check(IHandle handle, Method method, DataSet dataIn) throws DataValidateException {
        Class<?> clazz = AopUtils.getTargetClass(method.getDeclaringClass());
        for (Permission permission : new Permission[] { clazz.getAnnotation(Permission.class), method.getAnnotation(Permission.class) }) {
            if (permission == null)
                continue;
            Operators operators = method.getAnnotation(Operators.class);
            for (String code : permission.value()) {
                OperatorData data = new OperatorData(code, false);
                if (operators != null)
                    for (String op : operators.value())
                        data.add(op);
                if (!SecurityPolice.check(handle, data))
                    throw new SecurityException("您没有执行此服务的权限：" + code);
            }
        }
        DataValidates list = method.getAnnotation(DataValidates.class);
        DataValidate one = method.getAnnotation(DataValidate.class);
        for (DataValidate item : list != null ? list.value() : one != null ? new DataValidate[] { one } : new DataValidate[0]) {
            if (!dataIn.head().hasValue(item.value())) {
                String name = item.name().isEmpty() ? item.value() : item.name();
                throw new DataValidateException(item.message().contains("%s") ? String.format(item.message(), name) : item.message());
            }
        }
    }

    private static Method findMethod(Class<?> clazz, String name, Class<?>... argTypes) {
        try {
            return clazz.getMethod(name, argTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static DataSet fail(String message) {
        return new DataSet().setMessage(message).setState(0);
    }
}
