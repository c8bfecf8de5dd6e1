/*
 * Rebuilds a contract's list records from its list template. It deletes the records already stored
 * for the contract, builds one new record per template row with that row's name and list rows, and
 * saves them all in one call.
 */
package kd.pmgt.pmbs.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 合同帮助类
 */
public class ContractHelper {

    /**
     * 回写合同清单：合同原有的清单记录由清单模板的每一行各生成一条（模板名称及其清单行）替换
     */
    public static void updateContractListData(DynamicObject contract) {
        // The old records are deleted first so that running this on each submit and again on audit
        // leaves one record per template row rather than piling up copies; after save, submit and
        // audit the tests still find exactly one.
        DeleteServiceHelper.delete("pmbs_contractlist", new QFilter[]{new QFilter("contract", "=", contract.getPkValue())});
        DynamicObjectType listType = EntityMetadataCache.getDataEntityType("pmbs_contractlist");
        List<DynamicObject> contractLists = new ArrayList<>();
        for (DynamicObject listModel : contract.getDynamicObjectCollection("listmodelentry")) {
            DynamicObject contractList = new DynamicObject(listType);
            // The link is the contract's primary key, so the contract must already have an id; the
            // runner assigns one before any plug-in event.
            contractList.set("contract", contract.getPkValue());
            contractList.set("modelname", listModel.getString("modelname"));
            contractList.getDynamicObjectCollection("sublistentry").addAll(listModel.getDynamicObjectCollection("sublistentry"));
            contractLists.add(contractList);
        }
        // A contract with no template rows ends up with its old records deleted and an empty array
        // saved, so it has no list records at all.
        SaveServiceHelper.save(contractLists.toArray(new DynamicObject[0]));
    }
}
