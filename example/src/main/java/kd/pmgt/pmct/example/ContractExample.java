/*
 * The example: plays the platform's part, builds an income and an outgoing contract and runs the
 * plug-ins' operations on them, printing what each operation changed and the checks' messages.
 */
package kd.pmgt.pmct.example;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmct.opplugin.InContractOp;
import kd.pmgt.pmct.opplugin.OutContractOp;

/**
 * Builds demo contracts and drives the plug-ins through their operations, reloading the bill after
 * each one so the next operation starts from what was stored.
 */
public class ContractExample {

    /**
     * The income contract goes through a full cycle and is signed a second time before being
     * unsigned; the outgoing contract is approved, unaudited and deleted; the third contract shows
     * a submit being refused.
     */
    public static void main(String[] args) {
        DynamicObject income = newIncomeContract("IN-001");
        for (String key : new String[]{"save", "submit", "audit", "unaudit", "submit", "audit", "dounsign"}) {
            // Each pass replaces income with the stored copy returned by runAndReport, so later
            // operations see the status and links the plug-in saved rather than the first
            // in-memory object.
            income = runAndReport(new InContractOp(), key, income);
        }
        DynamicObject outgoing = newOutgoingContract("OUT-001");
        for (String key : new String[]{"save", "submit", "audit", "unaudit", "delete"}) {
            outgoing = runAndReport(new OutContractOp(), key, outgoing);
        }
        // 付款计划合计与含税合同总金额不符，提交被拒绝
        DynamicObject refused = newOutgoingContract("OUT-002");
        // With plan rows of 700 and 300 summing to 1000, a total of 1200 fails the check, so the
        // bill is never saved and runAndReport prints "not in the store".
        refused.set("originaloftaxamount", new BigDecimal("1200"));
        runAndReport(new OutContractOp(), "submit", refused);
    }

    /**
     * 收入合同：两行收款计划 600、400，审核即签约
     */
    public static DynamicObject newIncomeContract(String billNo) {
        DynamicObject contract = newContract("pmct_incontract", billNo);
        // auditassign set means the audit itself signs the contract, which is why the income run
        // reaches running status without a separate sign step.
        contract.set("auditassign", true);
        // The rows 600 and 400 add up to the tax-inclusive total of 1000 set in newContract, so
        // the submit check on the plan total passes.
        addPlanRow(contract, "incontpayplanentry", "600");
        addPlanRow(contract, "incontpayplanentry", "400");
        return contract;
    }

    /**
     * 支出合同：乙方、项目、中标信息（项目已有审核的供应商识别），两行付款计划 700、300
     */
    public static DynamicObject newOutgoingContract(String billNo) {
        DynamicObject supplier = newSaved("bd_supplier", "某建设公司");
        DynamicObject project = newSaved("pmas_project", "示例项目");
        DynamicObject supplierIdent = newSaved("pmfs_supplierident", "供应商识别");
        // The identification is saved again after its status and project are set, because newSaved
        // stored it before these fields existed; the bid message relinking depends on this audited
        // identification for the contract's project.
        supplierIdent.set("billstatus", StatusEnum.CHECKED.getValue());
        supplierIdent.set("project", project);
        SaveServiceHelper.save(new DynamicObject[]{supplierIdent});
        DynamicObject bid = newSaved("pmbs_bidmessage", "中标信息");
        // The winning bidder is the same supplier later set as party B, so the check comparing
        // party B with the bid result has nothing to warn about.
        bid.set("succeedbidder", supplier);
        SaveServiceHelper.save(new DynamicObject[]{bid});

        DynamicObject contract = newContract("pmct_outcontract", billNo);
        contract.set("partb", supplier);
        contract.set("project", project);
        // The bid result row points at the stored bid message; the bid link counts depend on that
        // reference.
        addRow(contract, "bidresult").set("fbasedataid", bid);
        addPlanRow(contract, "outcontpayplanentry", "700");
        addPlanRow(contract, "outcontpayplanentry", "300");
        return contract;
    }

    // 两种合同共有的内容：组织、合同类型、金额、签约信息、一个含两行清单的清单模板
    private static DynamicObject newContract(String entityName, String billNo) {
        // The status lookup below needs the preset records in the store; the call imports them
        // only on its first use.
        OperationRunner.loadPresetStatuses();
        DynamicObject contract = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
        contract.set("billno", billNo);
        contract.set("billstatus", StatusEnum.TEMPSAVE.getValue());
        // Finds the draft status by its number and loads only its id field, enough to set the
        // reference.
        contract.set("contractstatus", BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id",
                new QFilter[]{new QFilter("number", "=", ContractStatusEnum.INDRAFT.getValue())}));
        contract.set("org", newSaved("bos_org", "示例组织"));
        contract.set("contracttype", newSaved("pmct_conttype", "施工合同"));
        // 900 without tax and 1000 with tax; the tests expect the rebuilt totals to start from
        // these figures.
        contract.set("originalamount", new BigDecimal("900"));
        contract.set("originaloftaxamount", new BigDecimal("1000"));
        contract.set("taxrate", new BigDecimal("0.09"));
        contract.set("signdate", new Date());
        contract.set("partaperson", "张三");
        contract.set("partbperson", "李四");
        DynamicObject listModel = addRow(contract, "listmodelentry");
        listModel.set("modelname", "土建清单");
        // The two list numbers differ; setting the second to QD-001 is how the tests trigger the
        // duplicate number check.
        addRow(listModel, "sublistentry").set("sysnumber", "QD-001");
        addRow(listModel, "sublistentry").set("sysnumber", "QD-002");
        return contract;
    }

    /**
     * Saves at once so the record has a key that contracts and bid messages can reference.
     */
    private static DynamicObject newSaved(String entityName, String name) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
        object.set("name", name);
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    /**
     * Makes a row of the collection's own element type, appends it and returns it for the caller
     * to fill; works for nested entries such as a template's list rows.
     */
    private static DynamicObject addRow(DynamicObject parent, String entryKey) {
        DynamicObjectCollection rows = parent.getDynamicObjectCollection(entryKey);
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        rows.add(row);
        return row;
    }

    private static void addPlanRow(DynamicObject contract, String entryKey, String payAmount) {
        DynamicObject plan = addRow(contract, entryKey);
        plan.set("payamount", new BigDecimal(payAmount));
        plan.set("planpaytime", new Date());
    }

    // 执行操作后重新读取合同并打印其状态、金额和相关记录数
    private static DynamicObject runAndReport(AbstractOperationServicePlugIn plugIn, String key, DynamicObject bill) {
        // The runner prints the validators' messages itself, so this method only adds the state
        // line.
        OperationRunner.run(plugIn, key, bill);
        Object pk = bill.getPkValue();
        // Null here means the operation stored nothing, as for a refused submit, or removed the
        // bill, as for delete.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(pk, bill.getDynamicObjectType());
        String state = "not in the store";
        if (stored != null) {
            DynamicObject status = stored.getDynamicObject("contractstatus");
            state = String.format("status %s %s, totals %s / %s, billstatus %s", status.getString("number"),
                    status.getString("name"), stored.get("totalamount"), stored.get("totaloftaxamount"),
                    stored.getString("billstatus"));
        }
        // Related records are counted by the contract key; the bid links are the bid messages
        // whose contractcode entries point at the contract.
        System.out.printf("%-8s %s: %s; sign records %d, collection items %d, pay items %d, list records %d, bid links %d%n",
                key, bill.getString("billno"), state, count("pmct_contsign", "contract", pk),
                count("pmbs_contractcollectitem", "contract", pk), count("pmbs_contractpayitem", "contract", pk),
                count("pmbs_contractlist", "contract", pk), count("pmbs_bidmessage", "contractcode.fbasedataid_id", pk));
        // Falls back to the in-memory bill when nothing is stored, so the caller keeps an object
        // that holds its bill number and key.
        return stored == null ? bill : stored;
    }

    /**
     * Loads only ids, so the count costs one query per entity.
     */
    private static int count(String entityName, String property, Object pk) {
        return BusinessDataServiceHelper.load(entityName, "id", new QFilter[]{new QFilter(property, "=", pk)}).length;
    }
}
