/*
 * Handles the save, submit, unsubmit, audit, unaudit, dounsign and delete operations on outgoing
 * contract bills, and adds the checks that run before them. onPreparePropertys asks for the fields
 * the handlers read, and beginOperationTransaction sends each operation key to its handler. The
 * handlers set the contract status by loading a pmct_contractstatus record by its number and
 * rebuild the totals from four amount fields. They also keep the contractcode rows of
 * pmbs_bidmessage records pointing back at the contract, and copy signing details into a
 * pmct_contsign record. Save and audit gather these sign records in a list and save them together
 * after the loop, so updateSignContractInfo only fills the list.
 */
package kd.pmgt.pmct.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractHelper;
import kd.pmgt.pmbs.business.helper.ContractPayItemHelper;
import kd.pmgt.pmbs.common.enums.AgreementStatusEnum;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.PayPlanSourceEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmct.opplugin.validator.ContractValidator;

/**
 * 合同操作插件
 */
public class OutContractOp extends AbstractOperationServicePlugIn {


    /**
     * 不签约
     */
    private static final String OPERATION_DOUNSIGN = "dounsign";

    /**
     * Adds the field keys that the handlers and validators below read, so they are loaded on the
     * data entities passed to them; several keys are added more than once.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        fields.add("contractstatus");
        fields.add("originalamount");
        fields.add("originaloftaxamount");
        fields.add("totaloftaxamount");
        fields.add("totalamount");
        fields.add("signdate");
        fields.add("signaddress");
        fields.add("signaddressdetail");
        fields.add("auditassign");
        fields.add("partaperson");
        fields.add("partaphone");
        fields.add("partbperson");
        fields.add("partbphone");
        fields.add("partotherperson");
        fields.add("partotherphone");
        fields.add("strategicagreement");
        fields.add("contracttype");
        fields.add("org");
        fields.add("bidresult");
        fields.add("partb");
        fields.add("project");
        // The pay plan entry, with its conplanitemid and seq columns, is needed by unaudit, which
        // clears conplanitemid, and by the submit check that sums the plan rows.
        fields.add("outcontpayplanentry");
        fields.add("ismulticontract");
        fields.add("conplanitemid");
        fields.add("paydirection");
        fields.add("electronicsign");
        fields.add("multipartsettlement");
        fields.add("outcontpayplanentry.seq");
        fields.add("auditassign");
        fields.add("signdate");
        fields.add("contorgscope");
        fields.add("contproscope");
        fields.add("signdate");
        fields.add("modelname");
        fields.add("sysnumber");
        fields.add("ismulticurrency");
        fields.add("currency");
        fields.add("exratetable");
        fields.add("exchangerate");
        fields.add("exchangedate");
        fields.add("ctrlstrategy");
        fields.add("nodesettingsource");
        fields.add("nodesetting");
        fields.add("contractpaycontrol");
        fields.add("taxrate");
        fields.add("avgtaxrate");
        fields.add("lsttaxrate");
        fields.add("lstavgtaxrate");
        fields.add("totalrevisionamount");
        fields.add("totalrevisionoftaxamount");
        fields.add("totaladditionamount");
        fields.add("totaladditionoftaxamt");
        fields.add("totalclaimamount");
        fields.add("totalclaimoftaxamount");

    }

    /**
     * @description 操作事务开启前
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Keys that match no case fall to default and do nothing; every handler gets the whole
        // batch of bills for the operation.
        String operateKey = e.getOperationKey();
        DynamicObject[] billEntities = e.getDataEntities();
        switch (operateKey) {
            case "save":
                beginSaveOperation(billEntities);
                break;
            case "submit":
                beginSubmitOperation(billEntities);
                break;
            case "unsubmit":
                beginUnsubmitOperation(billEntities);
                break;
            case "audit":
                beginAuditOperation(billEntities);
                break;
            case "unaudit":
                beginUnauditOperation(billEntities);
                break;
            case OPERATION_DOUNSIGN:
                beginDoUnSignOperation(billEntities);
                break;
            case "delete":
                beginDeleteOperation(billEntities);
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds totalamount as originalamount plus totalrevisionamount, totaladditionamount and
     * totalclaimamount, and totaloftaxamount the same way from the tax-inclusive fields; a null in
     * any field counts as zero.
     */
    private void recalcTotalAmount(DynamicObject contractBill) {
        BigDecimal revisionAmount = contractBill.getBigDecimal("totalrevisionamount");//总变更
        BigDecimal revisionOfTaxAmount = contractBill.getBigDecimal("totalrevisionoftaxamount");//总变更含税

        BigDecimal additionAmount = contractBill.getBigDecimal("totaladditionamount");//总追加
        BigDecimal additionOfTaxAmount = contractBill.getBigDecimal("totaladditionoftaxamt");//总追加含税

        BigDecimal claimAmount = contractBill.getBigDecimal("totalclaimamount");//总索赔
        BigDecimal claimOfTaxAmount = contractBill.getBigDecimal("totalclaimoftaxamount");//总索赔含税


        BigDecimal originalAmount = contractBill.getBigDecimal("originalamount");//合同总不含税金额
        BigDecimal originalOfTaxAmount = contractBill.getBigDecimal("originaloftaxamount");//合同总含税金额
        // Example: original 100, revision 20, addition null and claim -5 give totalamount 100 + 20
        // + 0 + (-5) = 115.
        contractBill.set("totalamount", ((originalAmount == null ? BigDecimal.ZERO : originalAmount).add(revisionAmount == null ? BigDecimal.ZERO : revisionAmount).add(additionAmount == null ? BigDecimal.ZERO : additionAmount).add(claimAmount == null ? BigDecimal.ZERO : claimAmount)));
        contractBill.set("totaloftaxamount", ((originalOfTaxAmount == null ? BigDecimal.ZERO : originalOfTaxAmount).add(revisionOfTaxAmount == null ? BigDecimal.ZERO : revisionOfTaxAmount).add(additionOfTaxAmount == null ? BigDecimal.ZERO : additionOfTaxAmount).add(claimOfTaxAmount == null ? BigDecimal.ZERO : claimOfTaxAmount)));
    }

    /**
     * @description 保存时重新计算金额并更新合同状态
     */
    protected void beginSaveOperation(DynamicObject[] billEntities) {
        //保存合同更新合同状态和金额
        ORM orm = ORM.create();
        // Sign records for bills that take the checked-with-auditassign branch are collected here
        // and saved in one batch after the loop; the list stays empty when no bill takes that
        // branch.
        List<DynamicObject> consignList = new ArrayList<>(billEntities.length);
        // For each bill the order is: restore the entry state, recompute the totals, set the
        // status from billstatus, then rebuild the bid links.
        for (DynamicObject contractBill : billEntities) {
            //恢复编辑清单之前的单据体状态
            restoreListModelEntry(contractBill);
            //更新合同总金额
            recalcTotalAmount(contractBill);
            // 通过保存按钮保存合同
            if (StatusEnum.UNCHECKED.getValue().equals(contractBill.getString("billstatus"))) {
                // A bill whose billstatus equals StatusEnum.UNCHECKED gets the INAUDIT contract
                // status; bills with other billstatus values that are not CHECKED keep their
                // current contractstatus.
                QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.INAUDIT.getValue());
                DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id",
                        new QFilter[]{contStatusFilter});
                contractBill.set("contractstatus", contStatusObj);
                // 通过审批流或审批驳回保存合同
            } else if (StatusEnum.CHECKED.getValue().equals(contractBill.getString("billstatus"))) {
                // 合同分配
                if (contractBill.getBoolean("auditassign")) {
                    // A checked bill with auditassign set moves straight to RUNNING, and its
                    // signing details are queued for the pmct_contsign record.
                    QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.RUNNING.getValue());
                    DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id",
                            new QFilter[]{contStatusFilter});
                    contractBill.set("contractstatus", contStatusObj);
                    // 更新签约信息
                    updateSignContractInfo(contractBill, consignList);
                } else {
                    // A checked bill without auditassign gets APPROVED, and no sign record is
                    // queued for it.
                    QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.APPROVED.getValue());
                    DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id",
                            new QFilter[]{contStatusFilter});
                    contractBill.set("contractstatus", contStatusObj);
                }
            }
            // Rebuilds the bid message links for every bill, whatever its status; the returned
            // boolean is ignored.
            setBidMessage(orm, contractBill);
        }
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmct_contsign");
        consignList.forEach(consign -> {
            // Any queued record that still has no primary key gets a new id before the batch save;
            // records created by updateSignContractInfo already get one there.
            if (consign.getPkValue() == null) {
                consign.set("id", orm.genLongId(dt));
            }
        });
        // One save for all queued sign records; this runs even when the list is empty.
        SaveServiceHelper.save(consignList.toArray(new DynamicObject[0]));
    }

    /**
     * @description 恢复编辑清单之前的单据体状态
     * @param: [contractBill]
     * @return: void
     */
    private void restoreListModelEntry(DynamicObject contractBill) {
        // Bills that are not stored yet (no key, or key "0") have no database rows to restore, so
        // the method returns early.
        Object billId = contractBill.getPkValue();
        if (billId == null || "0".equals(billId.toString())) {
            return;
        }

        DynamicObjectCollection curEntry = contractBill.getDynamicObjectCollection("listmodelentry");
        // A null or empty listmodelentry needs no work.
        if (curEntry == null || curEntry.isEmpty()) {
            return;
        }
        // Each list model row with a real id is marked as loaded from the database, so the row is
        // counted as an existing row and not a new one.
        for (DynamicObject listModel : curEntry) {
            if (listModel.getPkValue() != null && !"0".equals(listModel.getPkValue().toString())) {
                listModel.getDataEntityState().setFromDatabase(true);
            }
            // Sub rows are looked at only when the sublistentry collection is present; rows with a
            // missing or "0" id are skipped.
            DynamicObjectCollection subList = listModel.getDynamicObjectCollection("sublistentry");
            if (subList != null) {
                for (DynamicObject sub : subList) {
                    Object subId = sub.getPkValue();
                    if (subId != null && !"0".equals(subId.toString())) {
                        sub.getDataEntityState().setFromDatabase(true);
                    }
                }
            }
        }
    }

    /**
     * Submit recomputes the totals, rebuilds the bid links, sets INAUDIT and then writes back the
     * contract list data through ContractHelper; the status record is loaded again for each bill.
     */
    protected void beginSubmitOperation(DynamicObject[] billEntities) {
        //提交合同更新合同状态和金额
        ORM orm = ORM.create();
        for (DynamicObject contractBill : billEntities) {
            //重新计算合同总金额
            recalcTotalAmount(contractBill);
            QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.INAUDIT.getValue());
            DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id",
                    new QFilter[]{contStatusFilter});

            setBidMessage(orm, contractBill);
            contractBill.set("contractstatus", contStatusObj);
            //回写合同清单
            ContractHelper.updateContractListData(contractBill);
        }
    }

    /**
     * Unsubmit puts each bill back to INDRAFT and saves each bill on its own, one save call per
     * bill.
     */
    protected void beginUnsubmitOperation(DynamicObject[] billEntities) {
        //撤销提交时将合同状态更新为草稿
        for (DynamicObject contractBill : billEntities) {
            QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.INDRAFT.getValue());
            DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id",
                    new QFilter[]{contStatusFilter});
            contractBill.set("contractstatus", contStatusObj);
            SaveServiceHelper.save(contractBill
                    .getDynamicObjectType(), new DynamicObject[]{contractBill});
        }
    }


    /**
     * @description 审批通过操作，更新合同状态
     */
    protected void beginAuditOperation(DynamicObject[] billEntities) {
        //审核合同更新合同状态和金额
        List<DynamicObject> consignList = new ArrayList<>(1);
        // The APPROVED and RUNNING status records are loaded once before the loop and shared by
        // all bills in the batch.
        QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.APPROVED.getValue());
        DynamicObject approvedContStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id",
                new QFilter[]{contStatusFilter});

        contStatusFilter = new QFilter("number", "=", ContractStatusEnum.RUNNING.getValue());
        DynamicObject runningContStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id",
                new QFilter[]{contStatusFilter});
        for (DynamicObject contractBill : billEntities) {
            // Each bill is reloaded by primary key, so the rest of the loop works on, and saves,
            // the stored values and not the entity passed in.
            contractBill = BusinessDataServiceHelper.loadSingle(contractBill.getPkValue(), contractBill.getDynamicObjectType());
            //重新计算合同总金额
            recalcTotalAmount(contractBill);
            // APPROVED is set first and then replaced by RUNNING when auditassign is true, so an
            // assigned contract ends up running.
            contractBill.set("contractstatus", approvedContStatusObj);
            //上一次含税税率、上一次综合含税税率
            contractBill.set("lsttaxrate", contractBill.get("taxrate"));
            contractBill.set("lstavgtaxrate", contractBill.get("avgtaxrate"));

            // 合同分配
            if (contractBill.getBoolean("auditassign")) {
                contractBill.set("contractstatus", runningContStatusObj);


            }
            //更新合同中的签约信息
            updateSignContractInfo(contractBill, consignList);
            // The bill is saved before ContractPayItemHelper.save runs with
            // PayPlanSourceEnum.CONTRACT, and SaveServiceHelper.update writes the bill again after
            // that call.
            SaveServiceHelper.save(contractBill.getDynamicObjectType(), new DynamicObject[]{contractBill});
            ContractPayItemHelper.save(contractBill, PayPlanSourceEnum.CONTRACT);
            SaveServiceHelper.update(contractBill);
            //回写合同清单
            ContractHelper.updateContractListData(contractBill);
        }
        // Sign records for all audited bills are saved together, once, after every contract has
        // been saved.
        SaveServiceHelper.save(consignList.toArray(new DynamicObject[0]));
    }

    /**
     * Unaudit loads INDRAFT once, deletes the contract's pay items through ContractPayItemHelper,
     * unlinks the plan rows and saves each bill on its own.
     */
    protected void beginUnauditOperation(DynamicObject[] billEntities) {
        // 将合同状态更新为草稿
        QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.INDRAFT.getValue());
        DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id",
                new QFilter[]{contStatusFilter});
        for (DynamicObject contractBill : billEntities) {
            contractBill.set("contractstatus", contStatusObj);
            ContractPayItemHelper.delete(contractBill);
            //清空付款计划关联的款项计划
            DynamicObjectCollection payPlanEntry = contractBill.getDynamicObjectCollection("outcontpayplanentry");
            // An empty pay plan entry skips the loop; the collection itself is expected to be
            // non-null here.
            if (payPlanEntry.size() > 0) {
                for (DynamicObject plan : payPlanEntry) {
                    // Setting conplanitemid to 0L removes the row's link to the pay item deleted
                    // just above.
                    plan.set("conplanitemid", 0L);
                }
            }
            SaveServiceHelper.save(contractBill
                    .getDynamicObjectType(), new DynamicObject[]{contractBill});
        }
    }

    /**
     * @description 运行不签约后更新合同状态
     */
    protected void beginDoUnSignOperation(DynamicObject[] billEntities) {
        // Dounsign reloads each bill from the database, sets it back to APPROVED, clears its
        // signing details and collects the bills into one batch save.
        List<DynamicObject> contList = new ArrayList<>(billEntities.length);
        for (DynamicObject contractBill : billEntities) {
            contractBill = BusinessDataServiceHelper.loadSingle(contractBill.getPkValue(), contractBill.getDynamicObjectType());

            QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.APPROVED.getValue());

            DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id",
                    new QFilter[]{contStatusFilter});
            contractBill.set("contractstatus", contStatusObj);
            //不签约将合同中的签约信息置为空
            contractBill.set("signdate", null);
            // These are the same nine signing fields that updateSignContractInfo copies into
            // pmct_contsign; the pmct_contsign record itself is not changed here.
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
        // All reloaded bills are saved in a single call after the loop.
        SaveServiceHelper.save(contList.toArray(new DynamicObject[0]));
    }


    /**
     * @description 删除前对合同和中标单的关联关系解除
     * @param: [billEntities]
     * @return: void
     */
    protected void beginDeleteOperation(DynamicObject[] billEntities) {
        // Before a contract is deleted, every bid message named in its bidresult entry loses its
        // contractcode row for this contract, and the bid messages are saved.
        for (DynamicObject contractBill : billEntities) {
            contractBill = BusinessDataServiceHelper.loadSingle(contractBill.getPkValue(), contractBill.getDynamicObjectType());
            DynamicObjectCollection bidResultEntry = contractBill.getDynamicObjectCollection("bidresult");
            List<Object> bidId = new ArrayList<>(10);
            for (DynamicObject bidResult : bidResultEntry) {
                if (bidResult == null) {
                    continue;
                }
                // bidresult is a multi-select base data entry, so fbasedataid_id holds the id of
                // each linked pmbs_bidmessage record.
                bidId.add(bidResult.get("fbasedataid_id"));
            }
            DynamicObject[] bids = BusinessDataServiceHelper.load(bidId.toArray(),
                    EntityMetadataCache.getDataEntityType("pmbs_bidmessage"));
            // When no bid messages load, the contract is skipped and nothing is saved for it.
            if (bids == null || bids.length == 0) {
                continue;
            }
            for (DynamicObject bid : bids) {
                //删除中标信息中的合同关联信息
                DynamicObjectCollection contractEntry = bid.getDynamicObjectCollection("contractcode");
                for (DynamicObject dy : contractEntry) {
                    if (dy == null) {
                        continue;
                    }
                    // Only the first matching row in each bid is removed, and the loop stops right
                    // away, so the collection is not iterated any further after the change.
                    if (dy.get("fbasedataid_id").equals(contractBill.getPkValue())) {
                        //找到id相同的关联，删除
                        contractEntry.remove(dy);
                        break;
                    }
                }
            }
            // Saves the changed bid messages of this contract before the next contract is handled.
            SaveServiceHelper.save(bids);
        }
    }

    /**
     * 更新中标单的合同中的合同信息
     *
     * @param orm
     * @param contractBill
     */
    public boolean setBidMessage(ORM orm, DynamicObject contractBill) {
        // Works in two phases: it first removes this contract from every bid message that links
        // it, then links it again from the bids in its current bidresult entry. Relinking only
        // happens when the project has an audited supplier identification. Returns true only when
        // the bids named in bidresult fail to load, and false in every other case.
        QFilter contractCodeFilter = new QFilter("contractcode.fbasedataid_id", "in", contractBill.getPkValue());
        // Only the contractcode entry is loaded, which is the only part of the bid message that is
        // changed and saved.
        DynamicObject[] linkedBids = BusinessDataServiceHelper.load("pmbs_bidmessage", "contractcode", new QFilter[]{contractCodeFilter});
        if (linkedBids != null && linkedBids.length > 0) {
            for (DynamicObject linkedBid : linkedBids) {
                if (linkedBid == null) {
                    continue;
                }
                DynamicObjectCollection outContractEntry = linkedBid.getDynamicObjectCollection("contractcode");
                for (DynamicObject outContract : outContractEntry) {
                    if (outContract == null) {
                        continue;
                    }
                    // The first row that matches the contract's key is removed, and the break
                    // stops the loop right after the change.
                    if (outContract.get("fbasedataid_id").equals(contractBill.getPkValue())) {
                        outContractEntry.remove(outContract);
                        break;
                    }
                }
            }
            // The removals are saved before phase two reloads the bids, so the reloaded bids no
            // longer hold this contract's rows.
            SaveServiceHelper.save(linkedBids);
        }

        DynamicObjectCollection bidResultEntry = contractBill.getDynamicObjectCollection("bidresult");
        // When bidresult is not empty, project must be set, because its key is read for the filter
        // below.
        DynamicObject project = contractBill.getDynamicObject("project");
        if (!bidResultEntry.isEmpty()) {
            //判断项目是否存在供应商识别记录
            QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
            QFilter projectFilter = new QFilter("project.id", "=", project.getPkValue());
            DynamicObject supplierIdent = BusinessDataServiceHelper.loadSingle("pmfs_supplierident", "id", new QFilter[]{statusFilter, projectFilter}
            );
            if (supplierIdent != null) {
                List<Object> bidIdList = new ArrayList<>(10);
                for (DynamicObject bidResult : bidResultEntry) {
                    if (bidResult == null) {
                        continue;
                    }
                    bidIdList.add(bidResult.get("fbasedataid_id"));
                }

                DynamicObject[] bids = BusinessDataServiceHelper.load(bidIdList.toArray(),
                        EntityMetadataCache.getDataEntityType("pmbs_bidmessage"));
                if (bids == null || bids.length == 0) {
                    return true;
                }
                // Because phase one already saved the removals, the reloaded bids normally lack
                // this contract, so notLinked stays true and each bid gets a new row; once a match
                // is found, notLinked stays false for the rest of the bids.
                boolean notLinked = true;
                for (DynamicObject bid : bids) {
                    DynamicObjectCollection contractEntry = bid.getDynamicObjectCollection("contractcode");
                    for (DynamicObject dy : contractEntry) {
                        if (dy == null) {
                            continue;
                        }
                        if (dy.get("fbasedataid_id").equals(contractBill.getPkValue())) {
                            //找到id相同，不更新
                            notLinked = false;
                            break;
                        }
                    }
                    if (notLinked) {
                        // The new multi-select row gets its own pkid from the ORM, plus both the
                        // contract object and its key, matching how the rows are read above.
                        DynamicObjectType dt = contractEntry.getDynamicObjectType();
                        DynamicObject object = new DynamicObject(dt);
                        object.set("pkid", orm.genLongId(dt));
                        object.set("fbasedataid", contractBill);
                        object.set("fbasedataid_id", contractBill.getPkValue());
                        contractEntry.add(object);
                    }
                }
                // Saves the bids loaded in phase two, whether or not a row was added to them.
                SaveServiceHelper.save(bids);
            }
        }
        return false;
    }

    /**
     * 更新合同中的签约信息
     *
     * @param contractBill
     * @param consignList
     */
    private void updateSignContractInfo(DynamicObject contractBill, List<DynamicObject> consignList) {
        // Looks up the sign record by its contract field. When there is none, it builds one with a
        // new id, the contract key and TEMPSAVE billstatus.
        QFilter qFilter = new QFilter("contract", "=", contractBill.getPkValue());
        DynamicObject newdata = BusinessDataServiceHelper.loadSingle("pmct_contsign", new QFilter[]{qFilter});
        if (newdata == null) {
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmct_contsign");
            newdata = new DynamicObject(dt);
            // 设置唯一id
            ORM orm = ORM.create();
            newdata.set("id", orm.genLongId(dt));
            newdata.set("contract", contractBill.getPkValue());
            newdata.set("billstatus", StatusEnum.TEMPSAVE.getValue());
            newdata.set("createtime", new Date());
            newdata.set("creator", contractBill.get("creator"));
        }
        // The nine signing fields are copied from the contract, overwriting what an existing sign
        // record held.
        newdata.set("signdate", contractBill.get("signdate"));
        newdata.set("signaddress", contractBill.get("signaddress"));
        newdata.set("signaddressdetail", contractBill.get("signaddressdetail"));
        newdata.set("partaperson", contractBill.get("partaperson"));
        newdata.set("partaphone", contractBill.get("partaphone"));
        newdata.set("partbperson", contractBill.get("partbperson"));
        newdata.set("partbphone", contractBill.get("partbphone"));
        newdata.set("partotherperson", contractBill.get("partotherperson"));
        newdata.set("partotherphone", contractBill.get("partotherphone"));
        // modifytime gets the current time on every call; a new record also takes createtime and
        // the creator.
        newdata.set("modifytime", new Date());
        newdata.set("modifier", contractBill.get("modifier"));
        // The record is only added to the list here; the caller saves the whole list after its
        // loop.
        consignList.add(newdata);
    }


    /**
     * @description 添加操作校验器
     */
    public void onAddValidators(AddValidatorsEventArgs e) {
        // validators is the same list that the next line adds to, so the scan below also sees
        // ContractSubmitValidator.
        List<AbstractValidator> validators = e.getValidators();
        e.getValidators().add(new ContractSubmitValidator());
        // 是否需要添加合同校验器
        boolean isAddValid = false;
        for (AbstractValidator val : validators) {
            String key = val.getOperateKey();
            // ContractValidator is added when any validator in the list carries the unaudit or
            // dounsign operation key.
            if ("unaudit".equals(key) || OPERATION_DOUNSIGN.equals(key)) {
                isAddValid = true;
            }
        }
        // 只有反审核和不签约时添加合同校验器
        if (isAddValid) {
            e.getValidators().add(new ContractValidator());
        }
    }


    /**
     * Checks bills on submit and audit only. Errors stop the operation for that bill, while
     * warnings are recorded and the operation can still go on.
     */
    static class ContractSubmitValidator extends AbstractValidator {

        @Override
        public void validate() {
            String key = getOperateKey();
            if (StringUtils.equals("submit", key)) {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject outContractBill = dataEntity.getDataEntity();
                    boolean auditAssign = outContractBill.getBoolean("auditassign");
                    // A contract with auditassign needs a signdate, because save and audit move it
                    // to running and copy its signing details.
                    if (auditAssign) {
                        Date signDate = outContractBill.getDate("signdate");
                        if (signDate == null)
                            addErrorMessage(dataEntity, ResManager.loadKDString("请填写“签约日期”。", "OutContractOp_14", "pmgt-pmct-opplugin", new Object[0]));
                    }
                    boolean isOpenedContract = outContractBill.getBoolean("openedcontract");
                    DynamicObjectCollection outContPayPlanEntries = outContractBill.getDynamicObjectCollection("outcontpayplanentry");
                    BigDecimal originalOfTaxAmount = outContractBill.getBigDecimal("originaloftaxamount");
                    // Sums payamount over all pay plan rows. Example: rows 40 and 60 give 100,
                    // which equals an originaloftaxamount of 100 (or 100.00, since compareTo
                    // ignores scale); rows 40 and 50 give 90, which fails.
                    BigDecimal totalPayAmount = outContPayPlanEntries.stream().map(entry -> entry.getBigDecimal("payamount")).reduce(BigDecimal.ZERO, BigDecimal::add);

                    // The sum check only runs when plan rows exist and openedcontract is false.
                    // When it fails, none of the other submit checks run for that bill.
                    if (!outContPayPlanEntries.isEmpty() && !isOpenedContract && totalPayAmount.compareTo(originalOfTaxAmount) != 0) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("提交失败，付款计划含税金额合计不等于含税合同总金额，请修改。", "OutContractOp_3", "pmgt-pmct-opplugin", new Object[0]));
                    } else {
                        // 校验合同乙方和中标信息
                        DynamicObjectCollection bidEntry = outContractBill.getDynamicObjectCollection("bidresult");
                        if (bidEntry != null && !bidEntry.isEmpty()) {
                            DynamicObject partB = outContractBill.getDynamicObject("partb");
                            for (DynamicObject bidResult : bidEntry) {
                                if (bidResult == null) {
                                    continue;
                                }
                                // Each bid message is loaded on its own. The break means at most
                                // one partb mismatch warning is added per bill.
                                DynamicObject bid = BusinessDataServiceHelper.loadSingle(bidResult.get("fbasedataid_id"), EntityMetadataCache.getDataEntityType("pmbs_bidmessage"));
                                DynamicObject succeedBidder = bid.getDynamicObject("succeedbidder");
                                if (succeedBidder != null && !succeedBidder.getPkValue().equals(partB.getPkValue())) {
                                    addWarningMessage(dataEntity, ResManager.loadKDString("合同乙方与招标结果不同，请确认是否继续提交。", "OutContractOp_12", "pmgt-pmct-opplugin", new Object[0]));
                                    break;
                                }

                            }
                        }
                        //如果不选择某一个框架协议，也要提示，针对协议范围下的所有合同类型
                        Object strategicAgreement = outContractBill.get("strategicagreement");
                        // When no strategic agreement is chosen, a warning is raised if an
                        // agreement in EFFECTING state covers this org and contract type.
                        if (strategicAgreement == null) {
                            Object contractTypeId = outContractBill.get("contracttype_id");
                            Object orgId = outContractBill.get("org_id");
                            //查询协议范围内是否有当前组织和合同类型
                            QFilter orgFilter = new QFilter("orgscopeentry.scopeorg", "=", orgId);
                            QFilter contractTypeFilter = new QFilter("agreementtype", "=", contractTypeId);
                            QFilter effectingFilter = new QFilter("agreementstate", "=", AgreementStatusEnum.EFFECTING.getValue());
                            boolean exists = QueryServiceHelper.exists("pmct_strategicagreement", new QFilter[]{orgFilter, contractTypeFilter, effectingFilter});
                            if (exists) {
                                addWarningMessage(dataEntity, ResManager.loadKDString("本项内容属于战略协议范畴，请确认是否不按战略协议执行。", "OutContractOp_13", "pmgt-pmct-opplugin", new Object[0]));
                            }
                        }

                        // 增加合同范围必填的校验，当多方结算时，要检查是否填写合同支持的项目或者组织
                        if(outContractBill.getBoolean("multipartsettlement")){
                            // With multipartsettlement on, at least one row is needed in either
                            // the org scope or the project scope.
                            DynamicObjectCollection contorgscope = outContractBill.getDynamicObjectCollection("contorgscope");
                            DynamicObjectCollection conproscope = outContractBill.getDynamicObjectCollection("contproscope");
                            if(contorgscope.isEmpty()&&conproscope.isEmpty()){
                                addErrorMessage(dataEntity, ResManager.loadKDString("请设置本合同的适用组织或项目。", "OutContractOp_15", "pmgt-pmct-opplugin", new Object[0]));
                            }
                        }
                        // 判断清单模板中的系统编码是否唯一
                        DynamicObjectCollection listModelEntry = outContractBill.getDynamicObjectCollection("listmodelentry");
                        for (DynamicObject listModelEntryObj : listModelEntry) {
                            // The set is rebuilt for each template, so the same sysnumber may
                            // appear in two templates. Example: sysnumbers A, B, A, A in one
                            // template give two errors; empty values are skipped.
                            Set<String> sysNumSet = new HashSet<>();
                            DynamicObjectCollection subListEntry = listModelEntryObj.getDynamicObjectCollection("sublistentry");
                            for (DynamicObject subListEntryObj : subListEntry) {
                                String sysNumber = subListEntryObj.getString("sysnumber");
                                // 如果系统编码为空直接跳过
                                if (StringUtils.isNotEmpty(sysNumber)) {
                                    if (!sysNumSet.contains(sysNumber)) {
                                        sysNumSet.add(sysNumber);
                                    }else{
                                        addErrorMessage(dataEntity,String.format(ResManager.loadKDString("清单模板“%1$s”中的系统编码“%2$s”已存在。", "OutContractOp_16", "pmgt-pmct-opplugin", new Object[0]),
                                                listModelEntryObj.getString("modelname"), sysNumber));
                                    }
                                }
                            }
                        }
                        // 判断多币别信息
                        if (outContractBill.getBoolean("ismulticurrency")) {
                            // Each missing multicurrency field adds its own error, so one bill can
                            // get up to four. An exchangerate of zero counts as missing, the same
                            // as null.
                            if (outContractBill.getDynamicObject("exratetable") == null) {
                                addErrorMessage(
                                        dataEntity,
                                        ResManager.loadKDString("请填写“汇率表”。", "OutContractOp_7",
                                                "pmgt-pmct-opplugin", new Object[0]));
                            }
                            if (outContractBill.getDynamicObject("currency") == null) {
                                addErrorMessage(
                                        dataEntity,
                                        ResManager.loadKDString("请填写“签约币种”。", "OutContractOp_8",
                                                "pmgt-pmct-opplugin", new Object[0]));
                            }
                            BigDecimal exchangeRate = outContractBill.getBigDecimal("exchangerate");
                            if (exchangeRate == null
                                    || BigDecimal.ZERO.compareTo(exchangeRate) == 0) {
                                addErrorMessage(
                                        dataEntity,
                                        ResManager.loadKDString("请填写“汇率”。", "OutContractOp_9",
                                                "pmgt-pmct-opplugin", new Object[0]));
                            }
                            if (outContractBill.getDate("exchangedate") == null) {
                                addErrorMessage(
                                        dataEntity,
                                        ResManager.loadKDString("请填写“汇率日期”。", "OutContractOp_10",
                                                "pmgt-pmct-opplugin", new Object[0]));
                            }
                        }

                    }
                }
            } else if (StringUtils.equals("audit", key)) {
                // On audit the same partb check against the winning bidder runs again, with its
                // own warning text and at most one warning per bill.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    DynamicObjectCollection bidEntry = bill.getDynamicObjectCollection("bidresult");
                    if (bidEntry != null && !bidEntry.isEmpty()) {
                        DynamicObject partB = bill.getDynamicObject("partb");
                        for (DynamicObject bidResult : bidEntry) {
                            if (bidResult == null) {
                                continue;
                            }
                            DynamicObject bid = BusinessDataServiceHelper.loadSingle(bidResult.get("fbasedataid_id"), EntityMetadataCache.getDataEntityType("pmbs_bidmessage"));
                            DynamicObject succeedBidder = bid.getDynamicObject("succeedbidder");
                            if (succeedBidder != null && !succeedBidder.getPkValue().equals(partB.getPkValue())) {
                                addWarningMessage(dataEntity, ResManager.loadKDString("合同乙方与招标结果不符，是否继续？", "OutContractOp_17", "pmgt-pmct-opplugin", new Object[0]));
                                break;
                            }

                        }
                    }
                }


            }
        }
    }
}
