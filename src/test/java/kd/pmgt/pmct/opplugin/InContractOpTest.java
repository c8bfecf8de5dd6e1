/*
 * Runs the income contract plug-in through the example's operation runner and checks the stored
 * results: status numbers and bill status after each operation, rebuilt totals, sign records, list
 * records, collection items and the validators' messages. Each test builds fresh contracts with
 * the example's builder, so its plan rows of 600 and 400 match the tax-inclusive total of 1000
 * unless a test changes them. Operations after the first are mostly run on a reloaded copy so that
 * they see what the plug-in stored.
 */
package kd.pmgt.pmct.opplugin;

import static kd.pmgt.pmct.example.ContractExample.newIncomeContract;
import static kd.pmgt.pmct.example.OperationRunner.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class InContractOpTest extends ContractTestBase {
    /**
     * One plug-in instance serves every operation of a test, as the runner calls its events afresh
     * each time.
     */
    private final InContractOp op = new InContractOp();

    /**
     * Runs save, submit and audit in that order and returns the stored copy, which carries the
     * status, tax rate and item links the plug-in wrote.
     */
    private DynamicObject audited(String billNo) {
        DynamicObject bill = newIncomeContract(billNo);
        run(op, "save", bill);
        run(op, "submit", bill);
        run(op, "audit", bill);
        return reload(bill);
    }

    @Test
    void saveMovesStatusByBillStatusWithSignRecordAndRevisedTotals() {
        DynamicObject draft = newIncomeContract("IS-1");
        DynamicObject submitted = newIncomeContract("IS-2");
        submitted.set("billstatus", "B");
        DynamicObject approved = newIncomeContract("IS-3");
        approved.set("billstatus", "C");
        approved.set("auditassign", false);
        DynamicObject signed = newIncomeContract("IS-4");
        signed.set("billstatus", "C");
        signed.set("totalclaimoftaxamount", new BigDecimal("55"));
        run(op, "save", draft, submitted, approved, signed);

        assertEquals("01", status(draft));
        assertEquals("02", status(submitted));
        assertEquals("03", status(approved));
        assertEquals(0, find("pmct_contsign", "contract", approved.getPkValue()).length);
        assertEquals("04", status(signed));
        DynamicObject sign = find("pmct_contsign", "contract", signed.getPkValue())[0];
        assertEquals(signed.getDate("signdate"), sign.getDate("signdate"));
        assertEquals("张三", sign.getString("partaperson"));
        assertEquals(0, new BigDecimal("900").compareTo(reload(signed).getBigDecimal("totalamount")));
        assertEquals(0, new BigDecimal("1055").compareTo(reload(signed).getBigDecimal("totaloftaxamount")));
    }

    @Test
    void saveLeavesTotalsWithoutRevisionWhileAuditAlwaysRebuildsThem() {
        DynamicObject bill = newIncomeContract("IT-1");
        bill.set("totalamount", new BigDecimal("123"));
        run(op, "save", bill);
        assertEquals(0, new BigDecimal("123").compareTo(reload(bill).getBigDecimal("totalamount")));
        run(op, "audit", bill);
        assertEquals(0, new BigDecimal("900").compareTo(reload(bill).getBigDecimal("totalamount")));
    }

    @Test
    void submitAwaitsApprovalRebuildsTotalsAndWritesListData() {
        DynamicObject bill = newIncomeContract("IB-1");
        bill.set("totalrevisionamount", new BigDecimal("100"));
        run(op, "submit", bill);
        assertEquals("02", status(bill));
        assertEquals("B", reload(bill).getString("billstatus"));
        assertEquals(0, new BigDecimal("1000").compareTo(reload(bill).getBigDecimal("totalamount")));
        DynamicObject[] lists = find("pmbs_contractlist", "contract", bill.getPkValue());
        assertEquals(1, lists.length);
        assertEquals("土建清单", lists[0].getString("modelname"));
        assertEquals(2, lists[0].getDynamicObjectCollection("sublistentry").size());
    }

    @Test
    void unsubmitReturnsToDraft() {
        // Unsubmit works on the stored copy; the plug-in moves the status back to 01 and the
        // runner sets bill status A.
        DynamicObject bill = newIncomeContract("IU-1");
        run(op, "submit", bill);
        run(op, "unsubmit", reload(bill));
        assertEquals("01", status(bill));
        assertEquals("A", reload(bill).getString("billstatus"));
    }

    @Test
    void auditSignsCopiesTaxRatesAndGeneratesCollectionItems() {
        DynamicObject bill = audited("IA-1");
        assertEquals("04", status(bill));
        assertEquals("C", bill.getString("billstatus"));
        assertEquals(0, new BigDecimal("0.09").compareTo(bill.getBigDecimal("lsttaxrate")));
        assertEquals(1, find("pmct_contsign", "contract", bill.getPkValue()).length);
        for (DynamicObject plan : bill.getDynamicObjectCollection("incontpayplanentry")) {
            DynamicObject item = find("pmbs_contractcollectitem", "sourcebill", plan.getPkValue())[0];
            assertEquals(item.getPkValue(), plan.get("conplanitemid"));
            assertEquals(0, plan.getBigDecimal("payamount").compareTo(item.getBigDecimal("payamount")));
        }
        assertEquals(2, find("pmbs_contractcollectitem", "contract", bill.getPkValue()).length);
    }

    @Test
    void unauditReturnsToDraftClearsSignDetailsAndItems() {
        DynamicObject bill = audited("IN-1");
        run(op, "unaudit", bill);
        DynamicObject stored = reload(bill);
        assertEquals("01", status(bill));
        assertNull(stored.get("partaperson"));
        assertEquals(0, find("pmbs_contractcollectitem", "contract", bill.getPkValue()).length);
        assertTrue(stored.getDynamicObjectCollection("incontpayplanentry").stream().allMatch(p -> Long.valueOf(0L).equals(p.get("conplanitemid"))));
    }

    @Test
    void dounsignReturnsToApprovedAndClearsSignDetails() {
        DynamicObject bill = audited("ID-1");
        run(op, "dounsign", bill);
        assertEquals("03", status(bill));
        assertNull(reload(bill).getDate("signdate"));
        assertNull(reload(bill).get("partbperson"));
    }

    @Test
    void submitChecksGiveTheirOwnMessages() {
        DynamicObject bill = newIncomeContract("IC-1");
        bill.set("signdate", null);
        bill.getDynamicObjectCollection("listmodelentry").get(0).getDynamicObjectCollection("sublistentry").get(1).set("sysnumber", "QD-001");
        bill.set("multipartsettlement", true);
        bill.set("originaloftaxamount", new BigDecimal("1200"));
        bill.set("ismulticurrency", true);
        DynamicObject open = newIncomeContract("IC-2");
        open.set("openedcontract", true);
        open.set("originaloftaxamount", new BigDecimal("1200"));
        String messages = String.join("\n", run(op, "submit", bill, open));

        assertTrue(messages.contains("IC-1: 请填写“签约日期”。"));
        assertTrue(messages.contains("清单模板“土建清单”中的系统编码“QD-001”已存在。"));
        assertTrue(messages.contains("请设置本合同的适用组织或项目。"));
        assertTrue(messages.contains("IC-1: 提交失败，收款计划含税金额合计不等于含税合同总金额，请修改。"));
        assertTrue(messages.contains("请填写“汇率表”。") && messages.contains("请填写“签约币种”。")
                && messages.contains("请填写“汇率”。") && messages.contains("请填写“汇率日期”。"));
        assertTrue(!messages.contains("IC-2"));
        assertNull(reload(bill));
        assertEquals("02", status(open));
    }

    @Test
    void unauditWarnsOfInvoiceApplications() {
        DynamicObject bill = audited("IW-1");
        // A stored invoice application whose text field holds the bill number and whose org
        // matches only warns, so unaudit still returns the contract to 01.
        store("sim_original_bill", "textfield1", "IW-1", "orgid", bill.getDynamicObject("org").getPkValue());
        List<String> messages = run(op, "unaudit", bill);
        assertEquals(Arrays.asList("warning IW-1: 合同已存在开票申请记录，反审核可能会对财务做账产生影响。"), messages);
        assertEquals("01", status(bill));
    }

    @Test
    void collectedMoneyBlocksUnauditPerPlanRowOrForTheWholeContract() {
        DynamicObject planned = audited("IM-1");
        Object secondRow = planned.getDynamicObjectCollection("incontpayplanentry").get(1).getPkValue();
        DynamicObject item = find("pmbs_contractcollectitem", "sourcebill", secondRow)[0];
        item.set("collectedcomamt", new BigDecimal("100"));
        SaveServiceHelper.save(new DynamicObject[]{item});

        DynamicObject unplanned = newIncomeContract("IM-2");
        unplanned.getDynamicObjectCollection("incontpayplanentry").clear();
        run(op, "save", unplanned);
        run(op, "audit", unplanned);
        DynamicObject whole = find("pmbs_contractcollectitem", "sourcebill", unplanned.getPkValue())[0];
        whole.set("collectedcomamt", new BigDecimal("100"));
        SaveServiceHelper.save(new DynamicObject[]{whole});

        assertEquals(Arrays.asList("error IM-1: 反审核失败，第2行收款计划已经发生收款。"), run(op, "unaudit", planned));
        assertEquals(Arrays.asList("error IM-2: 反审核失败，该合同已经发生收款。"), run(op, "dounsign", reload(unplanned)));
        assertEquals("04", status(planned));
        assertEquals("04", status(unplanned));
    }

    @Test
    void contractValidatorRefusesUnauditOfSignedAndDounsignOfUnsigned() {
        DynamicObject signed = audited("IV-1");
        signed.set("auditassign", false);
        SaveServiceHelper.save(new DynamicObject[]{signed});
        DynamicObject draft = newIncomeContract("IV-2");
        run(op, "save", draft);

        assertEquals(Arrays.asList("error IV-1: 合同已签约，请先取消签约。"), run(op, "unaudit", reload(signed)));
        assertEquals(Arrays.asList("error IV-2: 合同未签约，不能取消签约。"), run(op, "dounsign", reload(draft)));
        assertEquals("04", status(signed));
        assertEquals("01", status(draft));
    }
}
