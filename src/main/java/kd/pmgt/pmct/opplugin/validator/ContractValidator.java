/*
 * Refuses two operations according to the contract status: unaudit of a running contract that was
 * not signed by its audit, and dounsign of a contract that is not running.
 */
package kd.pmgt.pmct.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;

/**
 * 合同状态校验：反审核时，已签约（执行中）且非审核即签约的合同须先取消签约；取消签约时，合同须已签约
 */
public class ContractValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The key set by the platform for the operation being run selects which of the two rules
        // applies; any other key adds no message.
        String key = getOperateKey();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject contract = dataEntity.getDataEntity();
            DynamicObject contractStatus = contract.getDynamicObject("contractstatus");
            // A contract with no status record counts as not running, so dounsign of it is refused
            // and unaudit passes this check.
            boolean running = contractStatus != null
                    && ContractStatusEnum.RUNNING.getValue().equals(contractStatus.getString("number"));
            // A running contract with auditassign set was signed by its own audit, so unaudit may
            // undo it directly; with auditassign false it must go through dounsign first, as the
            // tests show for IV-1.
            if ("unaudit".equals(key) && running && !contract.getBoolean("auditassign")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("合同已签约，请先取消签约。", "ContractValidator_0", "pmgt-pmct-opplugin", new Object[0]));
            } else if ("dounsign".equals(key) && !running) {
                addErrorMessage(dataEntity, ResManager.loadKDString("合同未签约，不能取消签约。", "ContractValidator_1", "pmgt-pmct-opplugin", new Object[0]));
            }
        }
    }
}
