/*
 * Runs the outgoing contract plug-in through the example's operation runner and checks the stored
 * results: status numbers, rebuilt totals, sign records, pay items, list records, links from the
 * bid messages back to the contract, and the exact order of the submit and audit messages. The
 * example's builder gives each contract a supplier that is also the winning bidder, a project with
 * an audited supplier identification, one bid result row and plan rows of 700 and 300 against a
 * total of 1000.
 */
package kd.pmgt.pmct.opplugin;

import static kd.pmgt.pmct.example.ContractExample.newOutgoingContract;
import static kd.pmgt.pmct.example.OperationRunner.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.AgreementStatusEnum;

class OutContractOpTest extends ContractTestBase {
    private final OutContractOp op = new OutContractOp();

    /**
     * auditassign decides where audit stops: false leaves the contract approved at 03, true signs
     * it at 04. Audit runs on the stored copy so the plug-in sees what submit saved.
     */
    private DynamicObject audited(String billNo, boolean auditAssign) {
        DynamicObject bill = newOutgoingContract(billNo);
        bill.set("auditassign", auditAssign);
        run(op, "save", bill);
        run(op, "submit", bill);
        run(op, "audit", reload(bill));
        return reload(bill);
    }

    private static Object bidId(DynamicObject bill) {
        return bill.getDynamicObjectCollection("bidresult").get(0).get("fbasedataid_id");
    }

    /**
     * Counts the bid messages whose contractcode entries point at this contract's key.
     */
    private static int bidLinks(DynamicObject bill) {
        return find("pmbs_bidmessage", "contractcode.fbasedataid_id", bill.getPkValue()).length;
    }

    @Test
    void saveRestoresListRowsRebuildsTotalsSetsStatusAndLinksBids() {
        DynamicObject bill = newOutgoingContract("OS-1");
        run(op, "save", bill);
        bill.set("billstatus", "B");
        run(op, "save", bill);
        DynamicObject listModel = bill.getDynamicObjectCollection("listmodelentry").get(0);
        assertTrue(listModel.getDataEntityState().getFromDatabase());
        assertTrue(listModel.getDynamicObjectCollection("sublistentry").get(0).getDataEntityState().getFromDatabase());
        assertEquals("02", status(bill));
        assertEquals(0, new BigDecimal("1000").compareTo(reload(bill).getBigDecimal("totaloftaxamount")));
        assertEquals(1, bidLinks(bill));

        bill.set("billstatus", "C");
        bill.set("auditassign", true);
        run(op, "save", bill);
        assertEquals("04", status(bill));
        assertEquals("李四", find("pmct_contsign", "contract", bill.getPkValue())[0].getString("partbperson"));
    }

    @Test
    void submitRebuildsTotalsLinksBidsAndWritesListData() {
        DynamicObject bill = newOutgoingContract("OB-1");
        bill.set("totaladditionoftaxamt", new BigDecimal("50"));
        run(op, "submit", bill);
        assertEquals("02", status(bill));
        assertEquals(0, new BigDecimal("1050").compareTo(reload(bill).getBigDecimal("totaloftaxamount")));
        assertEquals(1, bidLinks(bill));
        assertEquals(1, find("pmbs_contractlist", "contract", bill.getPkValue()).length);
    }

    @Test
    void unsubmitReturnsToDraft() {
        DynamicObject bill = newOutgoingContract("OU-1");
        run(op, "submit", bill);
        run(op, "unsubmit", reload(bill));
        assertEquals("01", status(bill));
        assertEquals("A", reload(bill).getString("billstatus"));
    }

    @Test
    void auditApprovesAndGeneratesPayItems() {
        DynamicObject bill = audited("OA-1", false);
        assertEquals("03", status(bill));
        assertEquals(0, new BigDecimal("0.09").compareTo(bill.getBigDecimal("lsttaxrate")));
        assertEquals(1, find("pmct_contsign", "contract", bill.getPkValue()).length);
        for (DynamicObject plan : bill.getDynamicObjectCollection("outcontpayplanentry")) {
            assertEquals(find("pmbs_contractpayitem", "sourcebill", plan.getPkValue())[0].getPkValue(), plan.get("conplanitemid"));
        }
        assertEquals(2, find("pmbs_contractpayitem", "contract", bill.getPkValue()).length);
        assertEquals(1, find("pmbs_contractlist", "contract", bill.getPkValue()).length);
    }

    @Test
    void unauditReturnsToDraftAndDeletesPayItems() {
        DynamicObject bill = audited("ON-1", false);
        run(op, "unaudit", bill);
        assertEquals("01", status(bill));
        assertEquals(0, find("pmbs_contractpayitem", "contract", bill.getPkValue()).length);
        assertTrue(reload(bill).getDynamicObjectCollection("outcontpayplanentry").stream().allMatch(p -> Long.valueOf(0L).equals(p.get("conplanitemid"))));
    }

    @Test
    void dounsignReturnsToApprovedAndClearsSignDetails() {
        DynamicObject bill = audited("OD-1", true);
        assertEquals("04", status(bill));
        run(op, "dounsign", bill);
        assertEquals("03", status(bill));
        assertNull(reload(bill).getDate("signdate"));
    }

    @Test
    void deleteUnlinksTheBids() {
        // After delete the bill is gone from the store and no bid message points at it any more.
        DynamicObject bill = newOutgoingContract("OX-1");
        run(op, "save", bill);
        run(op, "delete", bill);
        assertNull(reload(bill));
        assertEquals(0, bidLinks(bill));
    }

    @Test
    void setBidMessageRelinksOnlyWithAnAuditedSupplierIdentification() {
        DynamicObject linked = newOutgoingContract("OM-1");
        run(op, "save", linked);
        assertFalse(op.setBidMessage(ORM.create(), linked));
        assertEquals(1, bidLinks(linked));

        linked.set("project", store("pmas_project", "name", "无识别项目"));
        assertFalse(op.setBidMessage(ORM.create(), linked));
        assertEquals(0, bidLinks(linked));

        DynamicObject unknownBid = newOutgoingContract("OM-2");
        unknownBid.getDynamicObjectCollection("bidresult").get(0).set("fbasedataid_id", -1L);
        assertTrue(op.setBidMessage(ORM.create(), unknownBid));
    }

    @Test
    void submitChecksGiveTheirOwnMessagesAndAFailedPayPlanHidesTheRest() {
        DynamicObject wrongPlan = newOutgoingContract("OC-1");
        wrongPlan.set("originaloftaxamount", new BigDecimal("1200"));
        wrongPlan.set("multipartsettlement", true);
        DynamicObject bill = newOutgoingContract("OC-2");
        bill.set("auditassign", true);
        bill.set("signdate", null);
        bill.set("partb", store("bd_supplier", "name", "另一家公司"));
        // The agreement matches OC-2 through its contract type, its effecting state and a scope
        // row for OC-2's org; it is saved again after the scope row is added so that the stored
        // copy holds it.
        DynamicObject agreement = store("pmct_strategicagreement", "agreementtype", bill.getDynamicObject("contracttype"),
                "agreementstate", AgreementStatusEnum.EFFECTING.getValue());
        DynamicObject scope = new DynamicObject(agreement.getDynamicObjectCollection("orgscopeentry").getDynamicObjectType());
        scope.set("scopeorg", bill.getDynamicObject("org"));
        agreement.getDynamicObjectCollection("orgscopeentry").add(scope);
        SaveServiceHelper.save(new DynamicObject[]{agreement});
        bill.set("multipartsettlement", true);
        bill.getDynamicObjectCollection("listmodelentry").get(0).getDynamicObjectCollection("sublistentry").get(1).set("sysnumber", "QD-001");
        bill.set("ismulticurrency", true);

        assertEquals(Arrays.asList(
                "warning OC-2: 合同乙方与招标结果不同，请确认是否继续提交。",
                "warning OC-2: 本项内容属于战略协议范畴，请确认是否不按战略协议执行。",
                "error OC-1: 提交失败，付款计划含税金额合计不等于含税合同总金额，请修改。",
                "error OC-2: 请填写“签约日期”。",
                "error OC-2: 请设置本合同的适用组织或项目。",
                "error OC-2: 清单模板“土建清单”中的系统编码“QD-001”已存在。",
                "error OC-2: 请填写“汇率表”。",
                "error OC-2: 请填写“签约币种”。",
                "error OC-2: 请填写“汇率”。",
                "error OC-2: 请填写“汇率日期”。"), run(op, "submit", wrongPlan, bill));
        assertNull(reload(bill));
    }

    @Test
    void auditWarnsWhenPartyBIsNotTheWinningBidder() {
        DynamicObject bill = newOutgoingContract("OW-1");
        run(op, "save", bill);
        DynamicObject stored = reload(bill);
        stored.set("partb", store("bd_supplier", "name", "另一家公司"));
        SaveServiceHelper.save(new DynamicObject[]{stored});
        assertEquals(Arrays.asList("warning OW-1: 合同乙方与招标结果不符，是否继续？"), run(op, "audit", reload(bill)));
        assertEquals("03", status(bill));
    }
}
