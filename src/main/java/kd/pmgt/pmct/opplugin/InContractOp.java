/*
 * Operation plug-in for the income-contract bill that, inside the operation transaction, moves the
 * contract's status record according to the operation key (save, submit, unsubmit, audit, unaudit,
 * dounsign) and keeps the derived totals, the signing details and the contract collection items in
 * step. onPreparePropertys makes sure every field read or written later is loaded on the data
 * entities. beginOperationTransaction branches on the key, and the save and audit branches use
 * updateSignContractInfo to build pmct_contsign records that they save in one batch afterwards.
 * onAddValidators adds a validator that runs its checks before the transaction: required fields
 * and amount consistency on submit, and received-payment and invoice checks on unaudit and
 * dounsign.
 */
package kd.pmgt.pmct.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractCollectItemHelper;
import kd.pmgt.pmbs.business.helper.ContractHelper;
import kd.pmgt.pmbs.business.service.ContractCollectItemService;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.PayPlanSourceEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmct.opplugin.validator.ContractValidator;

/**
 * Holds no instance state; every branch works only on the data entities and the records it loads
 * or creates within the call.
 */
public class InContractOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(InContractOp.class);
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        fields.add("parta");
        fields.add("billno");
        fields.add("org");
        fields.add("contractstatus");
        fields.add("originalamount");
        fields.add("originaloftaxamount");
        fields.add("totaloftaxamount");
        fields.add("totalamount");
        fields.add("openedcontract");
        fields.add("signdate");
        fields.add("signaddress");
        //签约地点详细信息
        fields.add("signaddressdetail");
        fields.add("auditassign");
        fields.add("partaperson");
        fields.add("partaphone");
        fields.add("partbperson");
        fields.add("partbphone");
        fields.add("partotherperson");
        fields.add("partotherphone");
        fields.add("paydirection");
        fields.add("auditassign");
        fields.add("signdate");
        //多方结算
        fields.add("multipartsettlement");
        fields.add("modelname");
        fields.add("sysnumber");
        //收付款计划
        fields.add("incontpayplanentry");
        fields.add("incontpayplanentry.seq");
        fields.add("currency");
        fields.add("ismulticurrency");
        fields.add("exchangedate");
        fields.add("exchangerate");
        fields.add("exratetable");
        fields.add("customer");
        fields.add("paytype");
        fields.add("paymethod");
        fields.add("payway");
        fields.add("paypercent");
        fields.add("payamount");
        fields.add("planpaytime");
        fields.add("remarks");
        fields.add("conplanitemid");
        fields.add("contorgscope");
        //节点设置
        fields.add("nodesetting");
        //节点设置来源
        fields.add("nodesettingsource");
        //控制策略
        fields.add("ctrlstrategy");
        //适用项目
        fields.add("contproscope");
        //税率
        fields.add("taxrate");
        //平均税率
        fields.add("avgtaxrate");
        //最新税率
        fields.add("lsttaxrate");
        //最新平均税率
        fields.add("lstavgtaxrate");
        //修订合计金额
        fields.add("totalrevisionamount");
        //修订合计含税金额
        fields.add("totalrevisionoftaxamount");
        //补充合计金额
        fields.add("totaladditionamount");
        //补充合计含税金额
        fields.add("totaladditionoftaxamt");
        //理赔合计金额
        fields.add("totalclaimamount");
        //理赔合计含税金额
        fields.add("totalclaimoftaxamount");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The operation key alone picks the branch. A key not handled below leaves the entities
        // untouched.
        String operateKey = e.getOperationKey();
        DynamicObject[] contractBillCols = e.getDataEntities();
        // 根据操作编码，判断走哪个状态
        if ("save".equals(operateKey)) {
            // The ORM instance is only used after the loop, to give new sign records a primary key
            // before the batch save.
            ORM orm = ORM.create();
            // 用于保存合同签约信息
            List<DynamicObject> consignList = new ArrayList<>(contractBillCols.length);
            for (DynamicObject contractBill : contractBillCols) {
                BigDecimal saveRevisionAmt = contractBill.getBigDecimal("totalrevisionamount");
                BigDecimal saveRevisionOfTaxAmt = contractBill.getBigDecimal("totalrevisionoftaxamount");
                BigDecimal saveAdditionAmt = contractBill.getBigDecimal("totaladditionamount");
                BigDecimal saveAdditionOfTaxAmt = contractBill.getBigDecimal("totaladditionoftaxamt");
                BigDecimal saveClaimAmt = contractBill.getBigDecimal("totalclaimamount");
                BigDecimal saveClaimOfTaxAmt = contractBill.getBigDecimal("totalclaimoftaxamount");
                // A bill counts as revised if any of the six revision, addition or claim amounts,
                // with or without tax, is non-null and non-zero. When all six are null or zero,
                // the stored totals are left as they are.
                boolean hasRevision = (saveRevisionAmt != null && saveRevisionAmt.compareTo(BigDecimal.ZERO) != 0) ||
                        (saveRevisionOfTaxAmt != null && saveRevisionOfTaxAmt.compareTo(BigDecimal.ZERO) != 0) ||
                        (saveAdditionAmt != null && saveAdditionAmt.compareTo(BigDecimal.ZERO) != 0) ||
                        (saveAdditionOfTaxAmt != null && saveAdditionOfTaxAmt.compareTo(BigDecimal.ZERO) != 0) ||
                        (saveClaimAmt != null && saveClaimAmt.compareTo(BigDecimal.ZERO) != 0) ||
                        (saveClaimOfTaxAmt != null && saveClaimOfTaxAmt.compareTo(BigDecimal.ZERO) != 0);
                if (hasRevision) {
                    // 存在修订、补充或理赔金额时，重新计算合同总金额，合同总含税金额
                    contractBill.set("totalamount", contractBill.getBigDecimal("originalamount")
                            .add(saveRevisionAmt == null ? BigDecimal.ZERO : saveRevisionAmt)
                            .add(saveAdditionAmt == null ? BigDecimal.ZERO : saveAdditionAmt)
                            .add(saveClaimAmt == null ? BigDecimal.ZERO : saveClaimAmt));
                    contractBill.set("totaloftaxamount", contractBill.getBigDecimal("originaloftaxamount")
                            .add(saveRevisionOfTaxAmt == null ? BigDecimal.ZERO : saveRevisionOfTaxAmt)
                            .add(saveAdditionOfTaxAmt == null ? BigDecimal.ZERO : saveAdditionOfTaxAmt)
                            .add(saveClaimOfTaxAmt == null ? BigDecimal.ZERO : saveClaimOfTaxAmt));
                }
                // Only the unchecked and checked bill statuses change the contract status. A bill
                // in any other status keeps its current contract status on save.
                if (StatusEnum.UNCHECKED.getValue().equals(contractBill.getString("billstatus"))) {
                    // 对状态进行设置，合同状态  待审批
                    QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.INAUDIT.getValue());
                    // The status is an F7 reference loaded by its number from pmct_contractstatus,
                    // with only the id selected, and stored as the contractstatus value.
                    DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
                    contractBill.set("contractstatus", contStatusObj);
                } else if (StatusEnum.CHECKED.getValue().equals(contractBill.getString("billstatus"))) {
                    // 审核即签约：合同状态  执行中，并更新签约信息
                    if (contractBill.getBoolean("auditassign")) {
                        QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.RUNNING.getValue());
                        DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
                        contractBill.set("contractstatus", contStatusObj);
                        // 更新或新增签约信息
                        updateSignContractInfo(contractBill, consignList);
                    } else {
                        // 对状态进行设置，合同状态  已审批
                        QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.APPROVED.getValue());
                        DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
                        contractBill.set("contractstatus", contStatusObj);
                    }

                }
            }
            // Records found in the store or created in updateSignContractInfo already carry an id.
            // This pass only assigns a generated long id to an entry whose primary key is still
            // null, so the batch save below inserts rather than fails.
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmct_contsign");
            consignList.forEach(consign -> {
                // 签约信息无主键时补全主键
                if (consign.getPkValue() == null) {
                    consign.set("id", orm.genLongId(dt));
                }
            });
            // All queued sign records are written in one call after the loop. When no bill was
            // checked with audit-means-signing, the array is empty.
            SaveServiceHelper.save(consignList.toArray(new DynamicObject[0]));
        } else if ("submit".equals(operateKey)) {
            // Submit always moves the contract to awaiting approval, whatever the bill status. It
            // then applies the same revision-total rule as save.
            for (DynamicObject contractBill : contractBillCols) {
                // 对状态进行设置，合同状态  待审批
                QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.INAUDIT.getValue());
                DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
                contractBill.set("contractstatus", contStatusObj);

                BigDecimal submitRevisionAmt = contractBill.getBigDecimal("totalrevisionamount");
                BigDecimal submitRevisionOfTaxAmt = contractBill.getBigDecimal("totalrevisionoftaxamount");
                BigDecimal submitAdditionAmt = contractBill.getBigDecimal("totaladditionamount");
                BigDecimal submitAdditionOfTaxAmt = contractBill.getBigDecimal("totaladditionoftaxamt");
                BigDecimal submitClaimAmt = contractBill.getBigDecimal("totalclaimamount");
                BigDecimal submitClaimOfTaxAmt = contractBill.getBigDecimal("totalclaimoftaxamount");
                // Same test as in the save branch: any non-zero revision, addition or claim
                // amount, taxed or not, triggers the total recomputation.
                boolean submitHasRevision = (submitRevisionAmt != null && submitRevisionAmt.compareTo(BigDecimal.ZERO) != 0) ||
                        (submitRevisionOfTaxAmt != null && submitRevisionOfTaxAmt.compareTo(BigDecimal.ZERO) != 0) ||
                        (submitAdditionAmt != null && submitAdditionAmt.compareTo(BigDecimal.ZERO) != 0) ||
                        (submitAdditionOfTaxAmt != null && submitAdditionOfTaxAmt.compareTo(BigDecimal.ZERO) != 0) ||
                        (submitClaimAmt != null && submitClaimAmt.compareTo(BigDecimal.ZERO) != 0) ||
                        (submitClaimOfTaxAmt != null && submitClaimOfTaxAmt.compareTo(BigDecimal.ZERO) != 0);
                if (submitHasRevision) {
                    // 存在修订、补充或理赔金额时，重新计算合同总金额，合同总含税金额
                    contractBill.set("totalamount", contractBill.getBigDecimal("originalamount")
                            .add(submitRevisionAmt == null ? BigDecimal.ZERO : submitRevisionAmt)
                            .add(submitAdditionAmt == null ? BigDecimal.ZERO : submitAdditionAmt)
                            .add(submitClaimAmt == null ? BigDecimal.ZERO : submitClaimAmt));
                    contractBill.set("totaloftaxamount", contractBill.getBigDecimal("originaloftaxamount")
                            .add(submitRevisionOfTaxAmt == null ? BigDecimal.ZERO : submitRevisionOfTaxAmt)
                            .add(submitAdditionOfTaxAmt == null ? BigDecimal.ZERO : submitAdditionOfTaxAmt)
                            .add(submitClaimOfTaxAmt == null ? BigDecimal.ZERO : submitClaimOfTaxAmt));
                }

                // 更新合同列表数据
                ContractHelper.updateContractListData(contractBill);
            }
        } else if ("unsubmit".equals(operateKey)) {
            // Withdrawing a submission returns the contract status to draft and writes each bill
            // on its own.
            for (DynamicObject contractBill : contractBillCols) {
                // 对状态进行设置，合同状态  暂存
                QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.INDRAFT.getValue());
                DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
                contractBill.set("contractstatus", contStatusObj);

                // Saved with the bill's own type so the status change is persisted one record at a
                // time.
                SaveServiceHelper.save(contractBill.getDynamicObjectType(), new DynamicObject[]{contractBill});
            }
        } else if ("audit".equals(operateKey)) {
            // 用于保存审核通过后的签约信息
            List<DynamicObject> consignList = new ArrayList<>(1);
            // Each bill is reloaded from the store by primary key, so the computations below start
            // from persisted values rather than from the operation's in-memory copy.
            for (DynamicObject contractBill : contractBillCols) {
                contractBill = BusinessDataServiceHelper.loadSingle(contractBill.getPkValue(), contractBill.getDynamicObjectType());

                // 计算新的合同总金额，合同总含税金额
                BigDecimal originalAmount = contractBill.getBigDecimal("originalamount");
                BigDecimal originalOfTaxAmount = contractBill.getBigDecimal("originaloftaxamount");
                BigDecimal revisionAmount = contractBill.getBigDecimal("totalrevisionamount");
                BigDecimal revisionOfTaxAmount = contractBill.getBigDecimal("totalrevisionoftaxamount");
                BigDecimal additionAmount = contractBill.getBigDecimal("totaladditionamount");
                BigDecimal additionOfTaxAmount = contractBill.getBigDecimal("totaladditionoftaxamt");
                BigDecimal claimAmount = contractBill.getBigDecimal("totalclaimamount");
                BigDecimal claimOfTaxAmount = contractBill.getBigDecimal("totalclaimoftaxamount");
                // Unlike save and submit, audit always recomputes both totals and treats every
                // null amount as zero, including the original. For example, original 800 with no
                // deltas gives 800, and original null with claim 30 gives 30.
                contractBill.set("totalamount", (originalAmount == null ? BigDecimal.ZERO : originalAmount)
                        .add(revisionAmount == null ? BigDecimal.ZERO : revisionAmount)
                        .add(additionAmount == null ? BigDecimal.ZERO : additionAmount)
                        .add(claimAmount == null ? BigDecimal.ZERO : claimAmount));
                contractBill.set("totaloftaxamount", (originalOfTaxAmount == null ? BigDecimal.ZERO : originalOfTaxAmount)
                        .add(revisionOfTaxAmount == null ? BigDecimal.ZERO : revisionOfTaxAmount)
                        .add(additionOfTaxAmount == null ? BigDecimal.ZERO : additionOfTaxAmount)
                        .add(claimOfTaxAmount == null ? BigDecimal.ZERO : claimOfTaxAmount));

                // 对状态进行设置，合同状态  已审批
                QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.APPROVED.getValue());
                DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
                contractBill.set("contractstatus", contStatusObj);

                // 最新税率更新为合同税率
                contractBill.set("lsttaxrate", contractBill.get("taxrate"));
                contractBill.set("lstavgtaxrate", contractBill.get("avgtaxrate"));

                // 审核即签约：合同状态  执行中
                if (contractBill.getBoolean("auditassign")) {
                    contStatusFilter = new QFilter("number", "=", ContractStatusEnum.RUNNING.getValue());
                    contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
                    contractBill.set("contractstatus", contStatusObj);
                }

                // 更新或新增签约信息
                updateSignContractInfo(contractBill, consignList);

                // 生成合同收款项
                new ContractCollectItemHelper().doSave(contractBill, PayPlanSourceEnum.CONTRACT);

                // The reloaded copy is saved explicitly, because the changes above were made on it
                // and not on the operation's data entity.
                SaveServiceHelper.save(contractBill.getDynamicObjectType(), new DynamicObject[]{contractBill});

                // 更新合同列表数据
                ContractHelper.updateContractListData(contractBill);
            }
            // 保存签约信息
            SaveServiceHelper.save(consignList.toArray(new DynamicObject[0]));
        } else if ("unaudit".equals(operateKey)) {
            // Unaudit works on a reloaded copy of each bill. It returns the contract to draft and
            // undoes what audit generated.
            for (DynamicObject contractBill : contractBillCols) {
                contractBill = BusinessDataServiceHelper.loadSingle(contractBill.getPkValue(), contractBill.getDynamicObjectType());
                // 对状态进行设置，合同状态  暂存
                QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.INDRAFT.getValue());
                DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
                contractBill.set("contractstatus", contStatusObj);

                // 审核即签约时清空签约信息
                if (contractBill.getBoolean("auditassign")) {
                    contractBill.set("signaddress", null);
                    contractBill.set("signaddressdetail", null);
                    contractBill.set("partaperson", null);
                    contractBill.set("partaphone", null);
                    contractBill.set("partbperson", null);
                    contractBill.set("partbphone", null);
                    contractBill.set("partotherperson", null);
                    contractBill.set("partotherphone", null);
                }
                // 删除合同收款项
                new ContractCollectItemService().delete(contractBill);
                DynamicObjectCollection inComePlanEntry = contractBill.getDynamicObjectCollection("incontpayplanentry");
                //清除已生成状态
                if (inComePlanEntry.size() > 0) {
                    for (DynamicObject plan : inComePlanEntry) {
                        plan.set("conplanitemid", 0L);
                    }
                }
                // Each reloaded bill is saved on its own, carrying the status, cleared fields and
                // reset plan rows.
                SaveServiceHelper.save(contractBill.getDynamicObjectType(), new DynamicObject[]{contractBill});
            }
        } else if (StringUtils.equals("dounsign", operateKey)) {
            // 用于保存取消签约后的合同
            List<DynamicObject> contList = new ArrayList<>(1);
            // Cancelling the signing sets the contract back to approved and clears the sign date
            // and all party contact fields on the contract. The pmct_contsign record is not
            // changed in this branch.
            for (DynamicObject contractBill : contractBillCols) {
                contractBill = BusinessDataServiceHelper.loadSingle(contractBill.getPkValue(), contractBill.getDynamicObjectType());
                // 对状态进行设置，合同状态  已审批
                QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.APPROVED.getValue());
                DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
                contractBill.set("contractstatus", contStatusObj);

                contractBill.set("signdate", null);
                contractBill.set("signaddress", null);
                contractBill.set("signaddressdetail", null);
                contractBill.set("partaperson", null);
                contractBill.set("partaphone", null);
                contractBill.set("partbperson", null);
                contractBill.set("partbphone", null);
                contractBill.set("partotherperson", null);
                contractBill.set("partotherphone", null);

                contList.add(contractBill);
            }
            // The reloaded contracts are collected and saved together in one call after the loop.
            SaveServiceHelper.save(contList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 更新合同签约信息
     *
     * @param contractBill 合同
     * @param consignList  待保存的签约信息
     */
    private void updateSignContractInfo(DynamicObject contractBill, List<DynamicObject> consignList) {
        // The sign record is found through its contract reference. At most one record per contract
        // is expected, and loadSingle returns null when there is none.
        QFilter qFilter = new QFilter("contract", "=", contractBill.getPkValue());
        DynamicObject newdata = BusinessDataServiceHelper.loadSingle("pmct_contsign", new QFilter[]{qFilter});
        // A missing record is created in memory with a generated id, a link to the contract and
        // temporary-save status. Nothing is persisted here.
        if (newdata == null) {
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmct_contsign");
            newdata = new DynamicObject(dt);
            ORM orm = ORM.create();
            newdata.set("id", orm.genLongId(dt));
            newdata.set("contract", contractBill.getPkValue());
            newdata.set("billstatus", StatusEnum.TEMPSAVE.getValue());
            newdata.set("createtime", new Date());
            newdata.set("creator", contractBill.get("creator"));
        }
        // 从合同同步签约信息
        newdata.set("signdate", contractBill.get("signdate"));
        newdata.set("signaddress", contractBill.get("signaddress"));
        newdata.set("signaddressdetail", contractBill.get("signaddressdetail"));
        newdata.set("partaperson", contractBill.get("partaperson"));
        newdata.set("partaphone", contractBill.get("partaphone"));
        newdata.set("partbperson", contractBill.get("partbperson"));
        newdata.set("partbphone", contractBill.get("partbphone"));
        newdata.set("partotherperson", contractBill.get("partotherperson"));
        newdata.set("partotherphone", contractBill.get("partotherphone"));
        // The modify time is set to the current time on each call. The modifier comes from the
        // contract, and a new record also takes its creator and create time.
        newdata.set("modifytime", new Date());
        newdata.set("modifier", contractBill.get("modifier"));
        // The record is only queued. The caller owns consignList and must save it, and in the save
        // branch also fill a missing id first.
        consignList.add(newdata);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The list reference is kept so that, after the anonymous validator is added, the loop
        // below can scan the same list for unaudit or dounsign validators.
        List<AbstractValidator> validators = e.getValidators();
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // The validator reads the operation key at run time, so one instance serves every
                // operation this plug-in is bound to. Keys other than submit, unaudit and dounsign
                // pass without checks.
                String key = this.getOperateKey();
                if (StringUtils.equals("submit", key)) {
                    ExtendedDataEntity[] dataEntities = this.getDataEntities();
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject inContractBill = dataEntity.getDataEntity();
                        DynamicObject contractType = inContractBill.getDynamicObject("contracttype");
                        contractType = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(), "pmct_conttype");
                        // 签约日期校验
                        boolean auditAssign = inContractBill.getBoolean("auditassign");
                        // When audit means signing, a sign date is required at submit, because
                        // audit will immediately set the contract running and copy the date into
                        // the sign record.
                        if (auditAssign) {
                            Date signDate = inContractBill.getDate("signdate");
                            if (signDate == null) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“签约日期”。", "InContractOp_16", "pmgt-pmct-opplugin", new Object[0]));
                            }
                        }

                        //校验清单系统编码是否重复
                        DynamicObjectCollection listModelEntry = inContractBill.getDynamicObjectCollection("listmodelentry");
                        // The duplicate set is rebuilt for each list-template row, so the same
                        // system code in two different templates is allowed. Within one template
                        // every repeat after the first adds an error: codes A, B, A, A give two
                        // errors. Empty codes are ignored.
                        for (DynamicObject listModelEntryObj : listModelEntry) {
                            Set<String> sysNumSet = new HashSet<>();
                            DynamicObjectCollection subListEntry = listModelEntryObj.getDynamicObjectCollection("sublistentry");
                            for (DynamicObject subListEntryObj : subListEntry) {
                                String sysNumber = subListEntryObj.getString("sysnumber");
                                if (StringUtils.isNotEmpty(sysNumber)) {
                                    if (!sysNumSet.contains(sysNumber)) {
                                        sysNumSet.add(sysNumber);
                                    } else {
                                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("清单模板“%1$s”中的系统编码“%2$s”已存在。", "InContractOp_17", "pmgt-pmct-opplugin", new Object[0]), listModelEntryObj.getString("modelname"), sysNumber));
                                    }
                                }
                            }
                        }

                        boolean openContract = inContractBill.getBoolean("openedcontract");
                        DynamicObjectCollection inContPayPlanEntries = inContractBill.getDynamicObjectCollection("incontpayplanentry");
                        // 多方结算时，适用组织和适用项目不能同时为空
                        if (inContractBill.getBoolean("multipartsettlement") &&
                                inContractBill.getDynamicObjectCollection("contorgscope").isEmpty() &&
                                inContractBill.getDynamicObjectCollection("contproscope").isEmpty()) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("请设置本合同的适用组织或项目。", "InContractOp_18", "pmgt-pmct-opplugin", new Object[0]));
                        }
                        // 合同含税总金额和收付款计划含税金额合计需要相等
                        BigDecimal originalOfTaxAmount = inContractBill.getBigDecimal("originaloftaxamount");
                        // Plan amounts are summed from zero. compareTo ignores scale, so 1000 and
                        // 1000.00 match. For example, rows of 600 and 400 against an original
                        // taxed amount of 1000 pass, while 600 and 300 fail.
                        BigDecimal totalPayAmount = inContPayPlanEntries.stream().map(entry -> entry.getBigDecimal("payamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                        // The sum check is skipped for open contracts and for contracts with no
                        // pay-plan rows.
                        if (!openContract && !inContPayPlanEntries.isEmpty() && totalPayAmount.compareTo(originalOfTaxAmount) != 0) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("提交失败，收款计划含税金额合计不等于含税合同总金额，请修改。", "InContractOp_3", "pmgt-pmct-opplugin", new Object[0]));
                        }

                        // 若启用多币种，汇率表、签约币种、汇率、汇率日期不可为空
                        if (inContractBill.getBoolean("ismulticurrency")) {
                            if (inContractBill.getDynamicObject("exratetable") == null) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“汇率表”。", "InContractOp_8", "pmgt-pmct-opplugin", new Object[0]));
                            }
                            if (inContractBill.getDynamicObject("currency") == null) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“签约币种”。", "InContractOp_9", "pmgt-pmct-opplugin", new Object[0]));
                            }
                            BigDecimal exchangeRate = inContractBill.getBigDecimal("exchangerate");
                            if (exchangeRate == null || BigDecimal.ZERO.compareTo(exchangeRate) == 0) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“汇率”。", "InContractOp_10", "pmgt-pmct-opplugin", new Object[0]));
                            }
                            if (inContractBill.getDate("exchangedate") == null) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“汇率日期”。", "InContractOp_11", "pmgt-pmct-opplugin", new Object[0]));
                            }
                        }
                    }
                } else {
                    // 反审核和取消签约时校验合同是否已经发生收款
                    if (StringUtils.equals("unaudit", key) || "dounsign".equals(key)) {
                        // Both unaudit and dounsign are blocked when money has already been
                        // received against the contract or its pay-plan rows.
                        this.checkContractCollectItem();
                        // 反审核时，合同已存在开票申请则提示
                        if (StringUtils.equals("unaudit", key)) {
                            // The invoice check runs only on unaudit. It matches invoice source
                            // bills on textfield1 equal to the contract number and orgid equal to
                            // the contract organization.
                            ExtendedDataEntity[] dataEntities = this.getDataEntities();
                            for (ExtendedDataEntity dataEntity : dataEntities) {
                                DynamicObject inContractBill = dataEntity.getDataEntity();
                                String billNo = inContractBill.getString("billno");
                                QFilter billNoQFilter = new QFilter("textfield1", "=", billNo);
                                QFilter orgQFilter = new QFilter("orgid", "=", inContractBill.getDynamicObject("org").getPkValue());
                                boolean isInvoiceExist = QueryServiceHelper.exists("sim_original_bill", new QFilter[]{billNoQFilter, orgQFilter});
                                if (isInvoiceExist) {
                                    // This is a warning, not an error, so the user can still
                                    // confirm and continue the unaudit.
                                    this.addWarningMessage(dataEntity, String.format(ResManager.loadKDString("合同已存在开票申请记录，反审核可能会对财务做账产生影响。", "InContractOp_15", "pmgt-pmct-opplugin", new Object[0]), billNo));
                                }
                            }
                        }
                    }
                }
            }

            // Each contract is reloaded from pmct_incontract so the check uses the stored pay-plan
            // rows, not the edited copy. The lookup key then depends on whether the contract has
            // any plan rows.
            private void checkContractCollectItem() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject inContractBill = BusinessDataServiceHelper.loadSingle(dataEntity.getDataEntity().getPkValue(), "pmct_incontract");
                    DynamicObjectCollection inContPayPlanEntries = inContractBill.getDynamicObjectCollection("incontpayplanentry");
                    if (inContPayPlanEntries.isEmpty()) {
                        // 无收款计划时，按合同查找自动生成且已收款的合同收款项
                        QFilter contractPkFilter = new QFilter("sourcebill", "=", inContractBill.getPkValue());
                        QFilter collectedAmtFilter = new QFilter("collectedcomamt", ">", BigDecimal.ZERO);
                        QFilter autoGeneratedFilter = new QFilter("autogenerated", "=", true);
                        DynamicObject[] contractCollectItems = BusinessDataServiceHelper.load("pmbs_contractcollectitem", "id", new QFilter[]{contractPkFilter, collectedAmtFilter, autoGeneratedFilter});
                        if (contractCollectItems != null && contractCollectItems.length > 0) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("反审核失败，该合同已经发生收款。", "InContractOp_4", "pmgt-pmct-opplugin", new Object[0]));
                        }
                    } else {
                        // 遍历收款计划，逐行判断是否已发生收款
                        for (int i = 0; i < inContPayPlanEntries.size(); i++) {
                            DynamicObject contPayPlan = inContPayPlanEntries.get(i);
                            QFilter contractPkFilter = new QFilter("sourcebill", "=", contPayPlan.getPkValue());
                            QFilter collectedAmtFilter = new QFilter("collectedcomamt", ">", BigDecimal.ZERO);
                            // The filter already keeps only items with a received amount above
                            // zero, so any returned item makes the anyMatch below true.
                            DynamicObject[] contractCollectItems = BusinessDataServiceHelper.load("pmbs_contractcollectitem", "id,collectedcomamt", new QFilter[]{contractPkFilter, collectedAmtFilter});
                            // 存在合同收款项才进行后续判断
                            if (contractCollectItems.length > 0) {
                                // 判断是否存在已收金额大于0的收款项
                                boolean hasCollected = Arrays.stream(contractCollectItems).map(collectItem -> collectItem.getBigDecimal("collectedcomamt")).anyMatch(collectedComAmt -> collectedComAmt.compareTo(BigDecimal.ZERO) > 0);
                                if (hasCollected) {
                                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("反审核失败，第%s行收款计划已经发生收款。", "InContractOp_5", "pmgt-pmct-opplugin", new Object[0]), i + 1));
                                }
                            }
                        }
                    }
                }
            }
        });
        // ContractValidator is appended only when some validator already in the list reports
        // unaudit or dounsign as its operation key. For other lists nothing more is added.
        boolean isAddValid = false;
        for (AbstractValidator val : validators) {
            String key = val.getOperateKey();
            if ("unaudit".equals(key) || "dounsign".equals(key)) {
                isAddValid = true;
            }
        }
        if (isAddValid) {
            e.getValidators().add(new ContractValidator());
        }
    }
}
