// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

/** A check of an operation's data entities; errors added here stop the operation for them. */
public abstract class AbstractValidator {
    /** The data entities to check (subclasses read it as a field too). */
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    private String entityKey;
    private OperateOption option;
    private final List<OperateErrorInfo> errors = new ArrayList<>();
    private final List<ExtendedDataEntity> falseDataEntities = new ArrayList<>();
    private final ValidateResult validateResult = new ValidateResult();

    public abstract void validate();

    /** Called by the host before validate, after setContext. */
    public void initialize() {
    }

    /** Called by the host: the operation and data entities to check. */
    public void setContext(String entityKey, String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(new OperateErrorInfo(message, dataEntity.getBillPkId()));
        if (!falseDataEntities.contains(dataEntity)) {
            falseDataEntities.add(dataEntity);
        }
    }

    /** The data entities that this validator has given an error so far. */
    public List<ExtendedDataEntity> getFalseDataEntities() {
        return falseDataEntities;
    }

    /** An error after which the host goes no further with the record; the stand-in stops on any error. */
    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addErrorMessage(dataEntity, message);
    }

    /** The fields the validator wants loaded on its data entities (a set the subclass may add to). */
    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public List<OperateErrorInfo> getErrors() {
        return errors;
    }
}
