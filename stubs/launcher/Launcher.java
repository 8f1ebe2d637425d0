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
 * - task: execute(context, params) with the json argument as params; a "pageId" there names a page of the fpm app.
 * - MQ consumer: the json argument {"type": business type value, "content": message content} is published
 *   through TMCMQPublisher, and the registered consumers pick it up by canApply.
 * - upgrade service: its grants are recorded and printed.
 * - transaction (DTX) service: execute(param) with the json argument as its CommonParam (keys ending in _ID long,
 *   in _TIME a date).
 * - any other class: the named method ("name(Type,...)" picks an overload) is called with the json argument (an
 *   array for several parameters; null fits a method with none or one), converted to the parameter types (of the
 *   methods and constructors of that name and count, the first whose types the arguments convert to is taken);
 *   the instance comes from a no-argument constructor, getInstance(), or a
 *   constructor taking an operation result, which a void method's run then gives back. The argument
 *   {"$new": [...], "$args": ...} gives the constructor's arguments (a new instance) and the method's. A
 *   constructor that takes only interfaces (a controller's views) gets a view of the launcher's own: page "page"
 *   with its page cache, which records what it is shown (a cancelled event argument too).
 *   Several steps run in one run: the method is "load+update+save" and the json argument an array with one
 *   argument per step. A step is a method of the entry class, "pkg.Class.method" of another class (one instance a
 *   class, made as above), or "$N.method" of the result of step N; "new" or "pkg.Class.new" gives the instance
 *   itself (its argument the constructor's arguments). An argument "$N" (also inside the json) is the result of
 *   step N (1 is the first; the data of an FpmOperateResult). Arguments are parsed with @type for kd.tmc.fpm.
 *   classes, also into the fields no setter takes, whole numbers as Long; an IPageCache is the cache of the page
 *   named, a stream reads the text given. A command chain a step returns is run, and the commands it sent to the
 *   sheet are its result.
 *   The result is printed (a list for several steps), then what the view was shown and the rows of the data
 *   file's first entity (also after a task).
 * - plan-control decorators: the base that the plan-control engine hands them is launcher.PlanControlBase, made by a
 *   step on the control context and result (or the match infos and groups) that earlier steps built. */
package launcher;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson2.JSONReader;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.Store;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.service.common.AbstractAuthUpgradeService;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.commons.lang3.reflect.MethodUtils;

public final class Launcher {

    /** The queues the module publishes to (the summing of generated plans has its own), and the consumers the
     * platform would register on them. */
    private static final String[] QUEUES = {"fpm.fpm_queue", "fpm.sum_plan_sum"};

    private static final String[] CONSUMERS = {"kd.tmc.fpm.business.mq.GenReportConsumer",
            "kd.tmc.fpm.business.mq.GenFixedFreqReportConsumer", "kd.tmc.fpm.business.mq.ReportSummaryConsumer",
            "kd.tmc.fpm.business.mq.LocalSequentTaskConsumer"};

    /** The bills given under "$bills" by the last load, or null. */
    private static List<DynamicObject> newBills;

    /** The page of the launcher's views. */
    private static final String PAGE_ID = "page";

    /** The results of this run's steps, the instances they were called on (one a class), and what is printed after the
     * result: what the views were shown ("view") and the rows of the data file's first entity ("saved"). */
    private static final List<Object> results = new ArrayList<>();

    private static final Map<Class<?>, Object> instances = new HashMap<>();

    private static final Map<Class<?>, OperationResult> givenResults = new HashMap<>();

    private static final Map<String, Object> shown = new LinkedHashMap<>();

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
        if (!shown.isEmpty()) {
            System.out.println(toJson(shown));
        }
    }

    /** The result as JSON text; a DynamicObject is written as its values. */
    public static String toJson(Object result) {
        try {
            // a model that refers back to itself is written with "$ref"; a getter that fails is left out
            return JSON.toJSONString(plain(result), SerializerFeature.PrettyFormat, SerializerFeature.IgnoreErrorGetter,
                    SerializerFeature.WriteDateUseDateFormat);
        } catch (JSONException e) {
            if (!(result instanceof List)) {
                throw e;
            }
            // the steps' results one by one: one whose enum getter fails (which is not left out) is written by its type
            List<Object> each = new ArrayList<>();
            for (Object item : (List<?>) result) {
                try {
                    toJson(item);
                    each.add(item);
                } catch (JSONException f) {
                    each.add(item.getClass().getSimpleName());
                }
            }
            return toJson(each);
        }
    }

    /** DynamicObjects (also inside lists, maps and arrays) as maps of their values, sheet cells as text. */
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
        return cell(value) != null ? cell(value) : value;
    }

    /** A sheet cell as the page shows it, "row,col=value"; null for anything else. */
    private static String cell(Object value) {
        boolean cell = false;
        for (Class<?> type = value == null ? Object.class : value.getClass(); type != Object.class; type = type.getSuperclass()) {
            cell |= type.getName().equals("kd.tmc.fpm.spread.widget.core.Cell");
        }
        return cell ? invoke(value, "getRow") + "," + invoke(value, "getCol") + "=" + invoke(value, "getValue") : null;
    }

    /** Does what main does and returns what it would print; the tests start jobs through here. */
    public static Object run(String className, String method, String data, String argument) throws Exception {
        String firstEntity = data == null ? null : load(data);
        results.clear();
        instances.clear();
        givenResults.clear();
        shown.clear();
        registerConsumers();
        registerOperations();
        Class<?> type = Class.forName(className.split(",")[0]);
        if (AbstractTmcBizOppValidator.class.isAssignableFrom(type)) {
            // validators of one operation, in order, on the same bills and option
            List<Object> errors = new ArrayList<>();
            OperateOption option = option(argument);
            DynamicObject[] bills = bills(firstEntity);
            for (String name : className.split(",")) {
                errors.addAll(((AbstractTmcBizOppValidator) create(name)).run(operateKey(method), bills, option).getAllErrorInfo());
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
            if (params.get("pageId") != null) {
                // the page the task was started from, a page of the fpm app
                SessionManager.getCurrent().getView((String) params.get("pageId")).getFormShowParameter().setAppId("fpm");
            }
            task.execute(RequestContext.get(), params);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("progress", task.getProgress());
            out.put("message", task.getProgressMessage());
            out.put("customData", task.getCustomData());
            if (firstEntity != null) {
                shown.put("saved", rows(firstEntity));
            }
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
        Object json = argument == null ? null : longs(com.alibaba.fastjson2.JSON.parse(argument));
        String[] steps = method.split("\\+");
        Object result;
        if (steps.length == 1) {
            result = step(type, method, json);
        } else {
            List<Object> stepResults = new ArrayList<>();
            for (int i = 0; i < steps.length; i++) {
                stepResults.add(step(type, steps[i], ((List<?>) json).get(i)));
            }
            result = stepResults;
        }
        if (firstEntity != null) {
            shown.put("saved", rows(firstEntity));
        }
        return result;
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
                            + String.join(",", Collections.nCopies(columns.size(), "?")) + ")";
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

    /** Binds, as the host's metadata does, the operations whose service or validators are in this module. */
    public static void registerOperations() {
        OperationServiceHelper.registerValidator("fpm_inoutcollect", "submit",
                validator("submit", "kd.tmc.fpm.business.validate.inoutpool.InoutCollectApprovalValidate"));
        OperationServiceHelper.registerValidator("fpm_inoutcollect", "unaudit",
                validator("unaudit", "kd.tmc.fpm.business.validate.inoutpool.InoutCollectUnAuditValidate"));
        OperationServiceHelper.register("fpm_bodysysmanage", "sys_copy_op",
                service("sys_copy_op", "kd.tmc.fpm.business.opservice.basesetting.FundSysRelationBDCopyService"));
        OperationServiceHelper.register("fpm_reportplan_adjust", "audit",
                service("audit", "kd.tmc.fpm.business.opservice.report.PlanChangeAuditService"));
    }

    /** Registers, as the platform does, one receiver for each fpm queue that hands each message to the consumer
     * whose canApply accepts the business type of the message's tracking row. */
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
            MessageConsumer consumer = (MessageConsumer) create(name);
            if ((Boolean) invoke(consumer, "canApply", businessType)) {
                consumer.onMessage(message, id, resend, acker);
                return;
            }
        }
    }

    /** A new instance of the module's class of that name, made as the platform makes it. */
    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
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

    /** Runs one step: a method of the entry class, "pkg.Class.method" or "$N.method"; keeps its result. */
    private static Object step(Class<?> type, String name, Object json) throws Exception {
        Object target = null;
        int dot = name.lastIndexOf('.', name.contains("(") ? name.indexOf('(') : name.length());
        if (name.startsWith("$")) {
            target = result(name.substring(0, dot));
            type = target.getClass();
        } else if (dot > 0) {
            type = Class.forName(name.substring(0, dot));
        }
        List<?> constructorArgs = null;
        if (json instanceof Map && ((Map<?, ?>) json).containsKey("$new")) {
            constructorArgs = (List<?>) ((Map<?, ?>) json).get("$new");
            json = ((Map<?, ?>) json).get("$args");
        }
        Object value = name.substring(dot + 1).equals("new") ? instance(type, (List<?>) json)
                : call(type, target, name.substring(dot + 1), json, constructorArgs);
        results.add(value);
        return value;
    }

    /** The result of step "$N": the data of an FpmOperateResult. */
    private static Object result(String placeholder) throws Exception {
        Object value = results.get(Integer.parseInt(placeholder.substring(1)) - 1);
        boolean operateResult = Class.forName("kd.tmc.fpm.business.domain.service.FpmOperateResult").isInstance(value);
        return operateResult ? invoke(value, "getData") : value;
    }

    /** Calls the named method; "name(Type,...)" picks an overload by its parameters' simple type names. */
    private static Object call(Class<?> type, Object target, String name, Object json, List<?> constructorArgs) throws Exception {
        Exception mismatch = null;
        // a null argument: a method without parameters before one with a parameter
        for (Method method : Arrays.stream(type.getMethods()).sorted(Comparator.comparingInt(m -> json == null ? m.getParameterCount() : 0))
                .toArray(Method[]::new)) {
            String signature = method.getName() + "(" + Arrays.stream(method.getParameterTypes())
                    .map(Class::getSimpleName).collect(Collectors.joining(",")) + ")";
            if (!(name.contains("(") ? signature.equals(name) : method.getName().equals(name)) || !fits(method, json) || method.isBridge()) {
                continue;
            }
            Object[] values;
            try {
                values = arguments(method, method.getParameterCount() == 1 ? Collections.singletonList(json) : (List<?>) json);
            } catch (Exception e) {
                mismatch = e;
                continue;
            }
            if (target == null && !Modifier.isStatic(method.getModifiers())) {
                target = instance(type, constructorArgs);
            }
            Method callable = MethodUtils.getAccessibleMethod(method);
            Object value = (callable == null ? method : callable).invoke(target, values);
            for (Object arg : values) {
                if (arg instanceof BeforeDoOperationEventArgs && ((BeforeDoOperationEventArgs) arg).isCancel()) {
                    viewRecord().add("cancel");
                }
            }
            if (Class.forName("kd.tmc.fpm.business.spread.command.ISpreadCommand").isInstance(value)) {
                // the form runs the chain through its SpreadCommandInvoker
                invoke(value, "execute");
                return invoke(Arrays.stream(values).filter(v -> v != null && v.getClass().getName()
                        .equals("kd.tmc.fpm.spread.command.SpreadCommandInvoker")).findFirst().get(), "getCommandList");
            }
            return method.getReturnType() == void.class && givenResults.containsKey(type) ? givenResults.get(type) : value;
        }
        throw (NoSuchMethodException) new NoSuchMethodException(type.getName() + "." + name).initCause(mismatch);
    }

    private static boolean fits(Method method, Object json) {
        int count = method.getParameterCount();
        if (json == null) {
            return count <= 1;
        }
        return count == 1 || json instanceof List && ((List<?>) json).size() == count;
    }

    /** The arguments as the parameters' types; throws when one does not convert to its type. */
    private static Object[] arguments(Executable executable, List<?> json) throws Exception {
        Type[] types = executable.getGenericParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = value(json.get(i), types[i]);
            if (!ClassUtils.isAssignable(values[i] == null ? null : values[i].getClass(), executable.getParameterTypes()[i])) {
                throw new IllegalArgumentException(values[i].getClass().getName() + " is no " + executable.getParameterTypes()[i].getName());
            }
        }
        return values;
    }

    /** An argument as the parameter's type: "$N" (also inside the json) is the result of step N, an IPageCache the
     * cache of the page named, a stream reads the text given; the rest is parsed with @type for kd.tmc.fpm. classes,
     * also into the fields no setter takes, whole numbers as Long. */
    private static Object value(Object json, Type type) throws Exception {
        Object given = placeholder(json) ? result((String) json) : json;
        if (type == IPageCache.class && given instanceof String) {
            return new PageCache((String) given);
        }
        if (type == InputStream.class && given instanceof String) {
            return new ByteArrayInputStream(((String) given).getBytes(StandardCharsets.UTF_8));
        }
        if (given != json) {
            return given;
        }
        String text = com.alibaba.fastjson2.JSON.toJSONString(json).replaceAll("\"\\$\\d+\"", "null");
        Object value = parse(text, type, JSONReader.Feature.SupportSmartMatch);
        if (json instanceof Map && value != null && !(value instanceof Map) && !Proxy.isProxyClass(value.getClass())) {
            // the fields no setter took (a DTO made by a builder) as they are
            Object fields = parse(text, type, JSONReader.Feature.FieldBased);
            for (Field field : FieldUtils.getAllFieldsList(value.getClass())) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && FieldUtils.readField(field, value, true) == null) {
                    FieldUtils.writeField(field, value, FieldUtils.readField(field, fields, true), true);
                }
            }
        }
        fill(value, json);
        return value;
    }

    private static Object parse(String text, Type type, JSONReader.Feature feature) {
        return com.alibaba.fastjson2.JSON.parseObject(text, type, JSONReader.autoTypeFilter("kd.tmc.fpm."), feature,
                JSONReader.Feature.UseLongForInts);
    }

    private static boolean placeholder(Object json) {
        return json instanceof String && ((String) json).matches("\\$\\d+");
    }

    /** Puts the results of the steps named inside the json into the value parsed from it. */
    @SuppressWarnings("unchecked")
    private static void fill(Object value, Object json) throws Exception {
        boolean map = json instanceof Map;
        List<?> keys = map ? new ArrayList<>(((Map<?, ?>) json).keySet()) : json instanceof List ? (List<?>) json : List.of();
        for (int i = 0; i < keys.size(); i++) {
            Object key = map ? keys.get(i) : i;
            Object item = map ? ((Map<?, ?>) json).get(key) : keys.get(i);
            if (placeholder(item) && value instanceof List) {
                ((List<Object>) value).set(i, result((String) item));
            } else if (placeholder(item) && value instanceof Map) {
                ((Map<Object, Object>) value).put(key, result((String) item));
            } else if (placeholder(item)) {
                FieldUtils.writeField(value, (String) key, result((String) item), true);
            } else if (com.alibaba.fastjson2.JSON.toJSONString(item).matches("(?s).*\"\\$\\d+\".*")) {
                fill(value instanceof List ? ((List<?>) value).get(i) : value instanceof Map ? ((Map<?, ?>) value).get(key)
                        : FieldUtils.readField(value, (String) key, true), item);
            }
        }
    }

    /** The instance steps of the class are called on, made at the first; constructor arguments make a new one (kept
     * if it is the first). */
    private static Object instance(Class<?> type, List<?> constructorArgs) throws Exception {
        if (constructorArgs == null && instances.containsKey(type)) {
            return instances.get(type);
        }
        Object instance = constructorArgs == null ? newInstance(type) : null;
        Exception mismatch = null;
        for (Constructor<?> constructor : type.getConstructors()) {
            if (instance == null && constructor.getParameterCount() == constructorArgs.size()) {
                Object[] values = null;
                try {
                    values = arguments(constructor, constructorArgs);
                } catch (Exception e) {
                    mismatch = e;
                }
                instance = values == null ? null : constructor.newInstance(values);
            }
        }
        if (instance == null && constructorArgs != null) {
            throw (NoSuchMethodException) new NoSuchMethodException(type.getName() + ".<init>").initCause(mismatch);
        }
        instances.putIfAbsent(type, instance);
        return instance;
    }

    private static Object newInstance(Class<?> type) throws Exception {
        if (hasResultConstructor(type)) {
            givenResults.put(type, new OperationResult());
            return type.getConstructor(OperationResult.class).newInstance(givenResults.get(type));
        }
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (NoSuchMethodException | IllegalAccessException e) {
            for (Constructor<?> constructor : type.getConstructors()) {
                if (constructor.getParameterCount() > 0 && Arrays.stream(constructor.getParameterTypes()).allMatch(Class::isInterface)) {
                    Object view = view(constructor.getParameterTypes());
                    return constructor.newInstance(Collections.nCopies(constructor.getParameterCount(), view).toArray());
                }
            }
            return type.getMethod("getInstance").invoke(null);
        }
    }

    /** A view as the form hands its controller one: the page's id and cache, one object for what else it is asked for,
     * and a record of what it is shown. */
    private static Object view(Class<?>[] interfaces) {
        Map<String, Object> parts = new HashMap<>();
        return Proxy.newProxyInstance(Launcher.class.getClassLoader(), interfaces, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "view of " + PAGE_ID;
            }
            if (method.getReturnType() == void.class) {
                viewRecord().add(Map.of(method.getName(), shownValue(args == null ? List.of() : Arrays.asList(args))));
                return null;
            }
            if (method.getName().equals("getPageId")) {
                return PAGE_ID;
            }
            if (method.getReturnType() == IPageCache.class) {
                return new PageCache(PAGE_ID);
            }
            if (!parts.containsKey(method.getName())) {
                parts.put(method.getName(), method.getReturnType().getDeclaredConstructor().newInstance());
            }
            return parts.get(method.getName());
        });
    }

    /** What a view is shown, as the page shows it: a cell (also of a book) as "row,col=value", another model by its type. */
    private static Object shownValue(Object value) {
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().filter(v -> v != null).map(Launcher::shownValue).collect(Collectors.toList());
        }
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Map) {
            return value;
        }
        if (Arrays.stream(value.getClass().getMethods()).anyMatch(m -> m.getName().equals("getSheet"))) {
            return shownValue(invoke(invoke(value, "getSheet"), "getCellList"));
        }
        return cell(value) != null ? cell(value) : value.getClass().getSimpleName();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> viewRecord() {
        return (List<Object>) shown.computeIfAbsent("view", k -> new ArrayList<>());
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

    /** The module's validator of an operation, run on its bills as the platform runs it. */
    private static BiFunction<DynamicObject[], OperateOption, ValidateResult> validator(String operateKey, String className) {
        return (bills, option) -> ((AbstractTmcBizOppValidator) create(className)).run(operateKey, bills, option);
    }

    /** The module's operation service of an operation, run on its bills as the platform runs it. */
    private static BiFunction<DynamicObject[], OperateOption, OperationResult> service(String operateKey, String className) {
        return (bills, option) -> ((AbstractTmcBizOppService) create(className)).run(operateKey, bills, option);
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
