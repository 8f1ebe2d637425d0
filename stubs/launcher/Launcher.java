/* Not part of the module: the start, playing the host platform's part. It loads a JSON data file into the
 * stand-in entity store (and rows into the H2 tables), registers what the platform would (the fpm MQ consumers
 * on their queues), creates the named entry class and calls it as the platform does, then prints the result as JSON.
 *
 *   Launcher <entry class> [method or operation key] [data file] [json argument]
 *
 * Data file: {"entity": [ {"id": 1, "field": value, "ref": {"id": 2}, "entries": [ {...} ]} ], ...,
 *             "$tables": {"t_fpm_x": [ {"fcolumn": value} ]} (rows of a table that holds an entity land in the store),
 *             "$bills": {"entity": [ {"id": 3, ...} ]}}
 * - validator(s) / operation service: several validators of one operation are named "A,B" and run in order on the
 *   same bills and option. The bills are the rows under "$bills" (as edited, kept apart from the store;
 *   each needs an id), else the rows of the data file's first entity; the method is the operation key (default
 *   "save"); the json argument holds the operation's option variables {"name": "value"}.
 * - task: execute(context, params) with the json argument as params.
 * - MQ consumer: the json argument {"type": business type value, "content": message content} is published
 *   through TMCMQPublisher, and the registered consumers pick it up by canApply.
 * - upgrade service: its grants are recorded and printed.
 * - transaction (DTX) service: execute(param) with the json argument as its CommonParam (keys ending in _ID long,
 *   in _TIME a date).
 * - any other class: the named method ("name(Type,...)" picks an overload) is called with the json argument (an
 *   array for several parameters),
 *   converted to the parameter types; the instance comes from a no-argument constructor, getInstance(), or a
 *   constructor taking an operation result, which a void method's run then gives back. */
package launcher;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.TextProp;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.Store;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.service.common.AbstractAuthUpgradeService;

public final class Launcher {

    /** The queues the module publishes to (the summing of generated plans has its own), and the consumers the
     * platform would register on them. */
    private static final String[] QUEUES = {"fpm.fpm_queue", "fpm.sum_plan_sum"};

    private static final String[] CONSUMERS = {"kd.tmc.fpm.business.mq.GenReportConsumer",
            "kd.tmc.fpm.business.mq.GenFixedFreqReportConsumer", "kd.tmc.fpm.business.mq.ReportSummaryConsumer",
            "kd.tmc.fpm.business.mq.LocalSequentTaskConsumer"};

    /** The bills given under "$bills" by the last load, or null. */
    private static List<DynamicObject> newBills;

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: Launcher <entry class> [method or operation key] [data file] [json argument]");
            System.exit(2);
        }
        String method = args.length > 1 ? args[1] : null;
        String data = args.length > 2 ? new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8) : null;
        String argument = args.length > 3 ? args[3] : null;
        Object result = run(args[0], method, data, argument);
        System.out.println(toJson(result));
    }

    /** The result as JSON text; a DynamicObject is written as its values. */
    public static String toJson(Object result) {
        // a model that refers back to itself is written with "$ref"; a getter that fails is left out
        return JSON.toJSONString(plain(result), SerializerFeature.PrettyFormat, SerializerFeature.IgnoreErrorGetter,
                SerializerFeature.WriteDateUseDateFormat);
    }

    /** DynamicObjects (also inside lists, maps and arrays) as maps of their values. */
    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return plain(((DynamicObject) value).getValues());
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        if (value instanceof Collection || value instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            for (Object item : value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value) {
                list.add(plain(item));
            }
            return list;
        }
        return value;
    }

    /** Does what main does and returns what it would print; the tests start jobs through here. */
    public static Object run(String className, String method, String data, String argument) throws Exception {
        String firstEntity = data == null ? null : load(data);
        registerConsumers();
        registerOperations();
        Class<?> type = Class.forName(className.split(",")[0]);
        if (AbstractTmcBizOppValidator.class.isAssignableFrom(type)) {
            // validators of one operation, in order, on the same bills and option
            List<Object> errors = new ArrayList<>();
            OperateOption option = option(argument);
            DynamicObject[] bills = bills(firstEntity);
            for (String name : className.split(",")) {
                AbstractTmcBizOppValidator validator = (AbstractTmcBizOppValidator) Class.forName(name).getDeclaredConstructor().newInstance();
                errors.addAll(validator.run(operateKey(method), bills, option).getAllErrorInfo());
            }
            return errors;
        }
        if (AbstractTmcBizOppService.class.isAssignableFrom(type)) {
            AbstractTmcBizOppService service = (AbstractTmcBizOppService) type.getDeclaredConstructor().newInstance();
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("result", service.run(operateKey(method), bills(firstEntity), option(argument)));
            out.put("saved", firstEntity == null ? null : rows(firstEntity));
            return out;
        }
        if (AbstractTask.class.isAssignableFrom(type)) {
            AbstractTask task = (AbstractTask) type.getDeclaredConstructor().newInstance();
            Map<String, Object> params = argument == null ? new LinkedHashMap<>() : (JSONObject) longs(JSON.parseObject(argument));
            task.execute(RequestContext.get(), params);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("progress", task.getProgress());
            out.put("message", task.getProgressMessage());
            out.put("customData", task.getCustomData());
            return out;
        }
        if (MessageConsumer.class.isAssignableFrom(type)) {
            JSONObject message = JSON.parseObject(argument);
            return publish(message.getString("type"), message.get("content"));
        }
        if (EventualConsistencyService.class.isAssignableFrom(type)) {
            CommonParam param = new CommonParam();
            param.putAll((Map<String, Object>) dtxValue("", JSON.parseObject(argument)));
            return ((EventualConsistencyService) type.getDeclaredConstructor().newInstance()).execute(param, null);
        }
        if (AbstractAuthUpgradeService.class.isAssignableFrom(type)) {
            return ((AbstractAuthUpgradeService) type.getDeclaredConstructor().newInstance()).upgrade();
        }
        return call(type, method, argument);
    }

    /** Loads the data file into the store and the H2 tables (whose rows it replaces); answers the name of its first
     * entity. */
    public static String load(String data) {
        JSONObject root = JSON.parseObject(data, Feature.OrderedField);
        JSONObject tables = (JSONObject) root.remove("$tables");
        JSONObject billRows = (JSONObject) root.remove("$bills");
        if (tables != null) {
            for (String table : tables.keySet()) {
                DB.execute(DBRoute.of("fpm"), "delete from " + table);
                for (Object row : tables.getJSONArray(table)) {
                    JSONObject columns = (JSONObject) row;
                    String sql = "insert into " + table + " (" + String.join(",", columns.keySet()) + ") values ("
                            + String.join(",", java.util.Collections.nCopies(columns.size(), "?")) + ")";
                    DB.update(DBRoute.of("fpm"), sql, columns.values().toArray());
                }
            }
        }
        Store.putJson(JSON.toJSONString(root, SerializerFeature.WriteMapNullValue));
        newBills = null;
        if (billRows != null) {
            String entity = billRows.keySet().iterator().next();
            newBills = new ArrayList<>();
            for (Object row : billRows.getJSONArray(entity)) {
                Object id = ((JSONObject) row).getLong("id");
                DynamicObject stored = Store.get(entity, id);
                Store.putJson(JSON.toJSONString(Map.of(entity, List.of(row)), SerializerFeature.WriteMapNullValue));
                newBills.add(Store.get(entity, id));
                Store.remove(entity, id);
                if (stored != null) {
                    Store.put(entity, stored);
                }
            }
            return entity;
        }
        return root.isEmpty() ? null : root.keySet().iterator().next();
    }

    /** Registers, as the platform does, one receiver for each fpm queue that hands each message to the consumer
     * whose canApply accepts the business type of the message's tracking row. */
    /** Binds, as the host's metadata does, the operations whose service is in this module. */
    public static void registerOperations() {
        OperationServiceHelper.register("fpm_bodysysmanage", "sys_copy_op", (bills, option) -> {
            try {
                AbstractTmcBizOppService service = (AbstractTmcBizOppService) Class.forName(
                        "kd.tmc.fpm.business.opservice.basesetting.FundSysRelationBDCopyService").getDeclaredConstructor().newInstance();
                return service.run("sys_copy_op", bills, option);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        OperationServiceHelper.register("fpm_reportplan_adjust", "audit", (bills, option) -> {
            try {
                AbstractTmcBizOppService service = (AbstractTmcBizOppService) Class.forName(
                        "kd.tmc.fpm.business.opservice.report.PlanChangeAuditService").getDeclaredConstructor().newInstance();
                return service.run("audit", bills, option);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public static void registerConsumers() {
        // the tracking row's error text field, as the host's metadata declares it (its length is read on failure)
        DynamicObjectType.of("tmc_mq_record").addProperty(new TextProp("errormsg"));
        for (String queue : QUEUES) {
            MQFactory.get().registerConsumer(queue, Launcher::dispatch);
        }
    }

    private static void dispatch(Object message, String id, boolean resend, MessageAcker acker) {
        Long recordId = (Long) invoke(message, "getMqRecordId");
        String businessType = BusinessDataServiceHelper.loadSingle(recordId, "tmc_mq_record").getString("businesstype");
        for (String name : CONSUMERS) {
            MessageConsumer consumer = consumer(name);
            if (consumer != null && (Boolean) invoke(consumer, "canApply", businessType)) {
                consumer.onMessage(message, id, resend, acker);
                return;
            }
        }
    }

    private static MessageConsumer consumer(String name) {
        try {
            return (MessageConsumer) Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            return null; // not in the build yet
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object publish(String businessType, Object content) throws Exception {
        Class<?> typeEnum = Class.forName("kd.tmc.fpm.common.enums.MQBusinessTypeEnum");
        Object type = null;
        for (Object constant : typeEnum.getEnumConstants()) {
            if (businessType.equals(invoke(constant, "getValue")) || businessType.equals(((Enum<?>) constant).name())) {
                type = constant;
            }
        }
        content = longs(content);
        Method send = Class.forName("kd.tmc.fpm.business.mq.TMCMQPublisher").getMethod("sendFpmDefaultMsg", typeEnum, Object.class);
        Long recordId = (Long) send.invoke(null, type, content);
        return BusinessDataServiceHelper.loadSingle(recordId, "tmc_mq_record");
    }

    /** Whole numbers (also inside maps and lists) as Long, as the platform passes ids. */
    @SuppressWarnings("unchecked")
    private static Object longs(Object value) {
        if (value instanceof Map) {
            ((Map<String, Object>) value).replaceAll((k, v) -> longs(v));
        } else if (value instanceof List) {
            ((List<Object>) value).replaceAll(Launcher::longs);
        }
        return value instanceof Integer ? (Object) ((Integer) value).longValue() : value;
    }

    /** A transaction-service parameter as the host passes it: ids (keys ending in _ID) are longs, times (_TIME) dates. */
    private static Object dtxValue(String key, Object value) {
        if (value instanceof Map) {
            ((Map<String, Object>) value).replaceAll(Launcher::dtxValue);
        } else if (value instanceof List) {
            ((List<Object>) value).replaceAll(item -> dtxValue(key, item));
        } else if (value instanceof Number && key.endsWith("_ID")) {
            return ((Number) value).longValue();
        } else if (value instanceof String && key.endsWith("_TIME")) {
            return new JSONObject(Map.of(key, value)).getDate(key);
        }
        return value;
    }

    /** Calls the named method; "name(Type,...)" picks an overload by its parameters' simple type names. */
    private static Object call(Class<?> type, String name, String argument) throws Exception {
        for (Method method : type.getMethods()) {
            String signature = method.getName() + "(" + Arrays.stream(method.getParameterTypes())
                    .map(Class::getSimpleName).collect(Collectors.joining(",")) + ")";
            if (!(name.contains("(") ? signature.equals(name) : method.getName().equals(name)) || !fits(method, argument)) {
                continue;
            }
            OperationResult operationResult = new OperationResult();
            Object target = Modifier.isStatic(method.getModifiers()) ? null : instance(type, operationResult);
            Type[] types = method.getGenericParameterTypes();
            Object[] values = new Object[types.length];
            if (types.length == 1) {
                values[0] = JSON.parseObject(argument, types[0]);
            } else if (types.length > 1) {
                JSONArray array = JSON.parseArray(argument);
                for (int i = 0; i < types.length; i++) {
                    values[i] = JSON.parseObject(JSON.toJSONString(array.get(i)), types[i]);
                }
            }
            Object value = method.invoke(target, values);
            return method.getReturnType() == void.class && hasResultConstructor(type) ? operationResult : value;
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    private static boolean fits(Method method, String argument) {
        int count = method.getParameterCount();
        if (argument == null) {
            return count == 0;
        }
        Object parsed = JSON.parse(argument);
        return count == 1 || parsed instanceof JSONArray && ((JSONArray) parsed).size() == count;
    }

    private static Object instance(Class<?> type, OperationResult operationResult) throws Exception {
        if (hasResultConstructor(type)) {
            return type.getConstructor(OperationResult.class).newInstance(operationResult);
        }
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (NoSuchMethodException | IllegalAccessException e) {
            return type.getMethod("getInstance").invoke(null);
        }
    }

    private static boolean hasResultConstructor(Class<?> type) {
        return Arrays.stream(type.getConstructors()).anyMatch(c -> Arrays.equals(c.getParameterTypes(), new Class<?>[]{OperationResult.class}));
    }

    private static Object invoke(Object target, String name, Object... args) {
        try {
            for (Method method : target.getClass().getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    return method.invoke(target, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String operateKey(String method) {
        return method == null ? "save" : method;
    }

    private static DynamicObject[] bills(String entity) {
        List<DynamicObject> list = newBills != null ? newBills : entity == null ? new ArrayList<>() : Store.all(entity);
        return list.toArray(new DynamicObject[0]);
    }

    private static List<DynamicObject> rows(String entity) {
        return Store.all(entity);
    }

    private static OperateOption option(String argument) {
        OperateOption option = OperateOption.create();
        if (argument != null) {
            JSON.parseObject(argument).forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        }
        return option;
    }
}
