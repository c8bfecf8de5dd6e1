/*
 * Stands in for the platform: the base of an operation check. It keeps its errors and warnings by
 * data entity for the platform to read.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

/**
 * Messages stay in this object's own maps, one list per data entity in order of first message, and
 * the operation key and data entities are plain fields set by callers.
 */
public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private String operateKey;
    private final Map<ExtendedDataEntity, List<String>> errors = new LinkedHashMap<>();
    private final Map<ExtendedDataEntity, List<String>> warnings = new LinkedHashMap<>();

    public abstract void validate();

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.computeIfAbsent(dataEntity, key -> new ArrayList<>()).add(message);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        warnings.computeIfAbsent(dataEntity, key -> new ArrayList<>()).add(message);
    }

    public Map<ExtendedDataEntity, List<String>> getErrorMessages() {
        return errors;
    }

    public Map<ExtendedDataEntity, List<String>> getWarningMessages() {
        return warnings;
    }
}
