/*
 * Stands in for the platform: an operation's validator list. A validator added to it takes the
 * operation's key.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs {
    private final List<AbstractValidator> validators;

    public AddValidatorsEventArgs(String operationKey) {
        validators = new ArrayList<AbstractValidator>() {
            @Override
            public boolean add(AbstractValidator validator) {
                validator.setOperateKey(operationKey);
                return super.add(validator);
            }
        };
    }

    public List<AbstractValidator> getValidators() {
        return validators;
    }
}
