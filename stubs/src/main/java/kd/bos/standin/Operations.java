// Stand-in of the host platform: the operation runner behind invokeOperation and OperationServiceHelper.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDException;

/**
 * Runs an operation registered in the metadata of the form, else of the entity:
 * op.&lt;key&gt;.type (save, hissave, submit, audit, unaudit, enable, disable, delete, donothing; newentry and
 * deleteentry, which then add a row to the form's grid or delete its selected rows, see FormView.invokeOperation),
 * op.&lt;key&gt;=op plug-in classes, op.&lt;key&gt;.validators=validator classes. The rows that a validator
 * refuses are left out and the others go on; their errors, and a business exception that stops the operation, come
 * back in the result. The entity's savestep= names the host's own steps of a storing operation (stand-in classes
 * that take each object before it is stored).
 */
public final class Operations {
    /** The operations that store their objects: new objects and entry rows get their ids before the plug-ins run. */
    private static final List<String> STORING = java.util.Arrays.asList("save", "hissave", "submit");

    private Operations() {
    }

    private static String property(String entity, String formId, String key) {
        String value = Store.metadata(formId).getProperty(key);
        value = value != null ? value : Store.metadata(entity).getProperty(key);
        // an entity named by a form of it ("haos_cusadminorgteam_ab") runs the operations of the entity it edits
        return value != null ? value : Store.metadata(Store.entityOf(entity)).getProperty(key);
    }

    public static String type(String entity, String formId, String operateKey) {
        return property(entity, formId, "op." + operateKey + ".type");
    }

    private static <T> List<T> create(String classNames) {
        List<T> objects = new ArrayList<>();
        for (String name : classNames == null ? new String[0] : classNames.split(",")) {
            if (!name.trim().isEmpty()) {
                try {
                    @SuppressWarnings("unchecked")
                    T object = (T) Class.forName(name.trim()).getDeclaredConstructor().newInstance();
                    objects.add(object);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create " + name, e);
                }
            }
        }
        return objects;
    }

    public static OperationResult execute(String entity, String formId, String operateKey, DynamicObject[] data,
            OperateOption option) {
        String type = type(entity, formId, operateKey);
        if (type == null) {
            throw new IllegalStateException("no operation " + operateKey + " registered for " + formId + " or " + entity);
        }
        OperateOption opOption = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = create(property(entity, formId, "op." + operateKey));
        plugins.forEach(plugin -> plugin.setContext(opOption, result));
        plugins.forEach(plugin -> plugin.initialize(new kd.bos.entity.plugin.args.InitOperationArgs(operateKey)));
        try {
            plugins.forEach(plugin -> plugin.onPreparePropertys(new PreparePropertysEventArgs()));
            AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
            plugins.forEach(plugin -> plugin.onAddValidators(validatorArgs));
            List<AbstractValidator> validators = new ArrayList<>(validatorArgs.getValidators());
            validators.addAll(create(property(entity, formId, "op." + operateKey + ".validators")));
            ExtendedDataEntity[] extended = new ExtendedDataEntity[data.length];
            for (int i = 0; i < data.length; i++) {
                if (STORING.contains(type)) {
                    Store.assignIds(data[i]);
                }
                extended[i] = new ExtendedDataEntity(data[i], i);
            }
            List<DynamicObject> failed = new ArrayList<>();
            boolean refused = false;
            for (AbstractValidator validator : validators) {
                validator.setContext(entity, operateKey, opOption, extended);
                validator.initialize();
                validator.validate();
                validator.getErrors().forEach(result::addErrorInfo);
                validator.getFalseDataEntities().forEach(row -> failed.add(row.getDataEntity()));
                refused |= !validator.getValidateResult().isSuccess();
            }
            if (refused) {
                // a validator's own verdict stops the whole operation
                result.setSuccess(false);
                return result;
            }
            // the rows that a validator refused are left out; the operation goes on with the others
            DynamicObject[] passed = java.util.Arrays.stream(data)
                    .filter(object -> failed.stream().noneMatch(row -> row == object)).toArray(DynamicObject[]::new);
            if (passed.length == 0) {
                return result;
            }
            BeforeOperationArgs before = new BeforeOperationArgs(operateKey, passed);
            plugins.forEach(plugin -> plugin.beforeExecuteOperationTransaction(before));
            if (before.isCancel()) {
                result.setSuccess(false);
                result.setMessage(before.getCancelMessage());
                return result;
            }
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operateKey, before.getDataEntities());
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beginOperationTransaction(begin);
                if (begin.isCancelOperation()) {
                    result.setSuccess(false);
                    return result;
                }
            }
            DynamicObject[] done = begin.getDataEntities();
            apply(entity, type, done);
            plugins.forEach(plugin -> plugin.endOperationTransaction(new EndOperationTransactionArgs(operateKey, done)));
            plugins.forEach(plugin -> plugin.afterExecuteOperationTransaction(new AfterOperationArgs(operateKey, done)));
            for (DynamicObject object : done) {
                result.getSuccessPkIds().add(object.getPkValue());
            }
            plugins.forEach(plugin -> plugin.onReturnOperation(new ReturnOperationArgs(result)));
        } catch (KDException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /** The operation's own effect on the store; a storing one first runs the host's save steps of the entity (savestep=). */
    private static void apply(String entity, String type, DynamicObject[] data) {
        List<java.util.function.Consumer<DynamicObject>> steps = STORING.contains(type)
                ? create(property(entity, entity, "savestep")) : new ArrayList<>();
        for (DynamicObject object : data) {
            steps.forEach(step -> step.accept(object));
            switch (type) {
                case "hissave":
                    hisSave(entity, object);
                    break;
                case "save":
                    Store.save(object);
                    break;
                case "submit":
                    setAndSave(object, "status", "B");
                    break;
                case "audit":
                    setAndSave(object, "status", "C");
                    break;
                case "unaudit":
                case "unsubmit":
                    setAndSave(object, "status", "A");
                    break;
                case "enable":
                    setAndSave(object, "enable", "1");
                    break;
                case "disable":
                    setAndSave(object, "enable", "0");
                    break;
                case "delete":
                    Store.delete(entity, object.getPkValue());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The HR layer's save of history model data (type hissave): the object is saved as a new version through the
     * history model (a new object becomes the current, effective version; a stored one keeps its old version).
     */
    private static void hisSave(String entity, DynamicObject object) {
        kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo param =
                new kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo();
        param.setEntityNumber(entity);
        param.setHisDyns(new DynamicObject[] {object});
        kd.hr.hbp.business.application.impl.newhismodel.HisModelController.getInstance().hisVersionChange(param);
    }

    private static void setAndSave(DynamicObject object, String field, String value) {
        object.set(field, value);
        Store.save(object);
    }
}
