/*
 * Removes the collection items generated for a contract by passing the collection item entity to
 * the shared item deletion helper.
 */
package kd.pmgt.pmbs.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmbs.business.helper.ContractPayItemHelper;

/**
 * 合同收款项服务
 */
public class ContractCollectItemService {

    /**
     * 删除合同自动生成的收款项
     */
    public void delete(DynamicObject contract) {
        ContractPayItemHelper.deleteItems(contract, "pmbs_contractcollectitem");
    }
}
