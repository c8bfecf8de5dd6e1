/*
 * Generates the collection items of an income contract by handing the shared item generator the
 * income plan entry key, the collection item entity and the collected amount field.
 */
package kd.pmgt.pmbs.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmbs.common.enums.PayPlanSourceEnum;

/**
 * 合同收款项：按收入合同的收款计划生成
 */
public class ContractCollectItemHelper {

    public void doSave(DynamicObject contract, PayPlanSourceEnum source) {
        ContractPayItemHelper.generateItems(contract, source, "incontpayplanentry", "pmbs_contractcollectitem",
                "collectedcomamt");
    }
}
