/*
 * Plays the platform's part for the example and the tests: loads the preset contract statuses and
 * runs one operation through an operation plug-in the way the platform does.
 */
package kd.pmgt.pmct.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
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
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * Mimics the platform's event order for one operation, filters the bills through the validators
 * and then performs the operation's own store change.
 */
public class OperationRunner {
    /**
     * Process-wide flag, set only after the whole file has been imported, so an exception while
     * reading leaves it false and the next call imports again.
     */
    private static boolean presetLoaded;

    /**
     * 导入预置的合同状态（只导入一次）
     */
    public static void loadPresetStatuses() {
        if (presetLoaded) {
            return;
        }
        // The resource is read as UTF-8 and its first line, the header, is skipped.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                OperationRunner.class.getResourceAsStream("/pmct_contractstatus.csv"), StandardCharsets.UTF_8))) {
            // Each row is split on commas into number and name, and each status is saved on its
            // own.
            reader.lines().skip(1).map(line -> line.split(",")).forEach(columns -> {
                DynamicObject status = new DynamicObject(EntityMetadataCache.getDataEntityType("pmct_contractstatus"));
                status.set("number", columns[0]);
                status.set("name", columns[1]);
                SaveServiceHelper.save(new DynamicObject[]{status});
            });
        } catch (IOException e) {
            // An IOException, such as one from closing the reader, is rethrown unchecked so
            // callers need no throws clause.
            throw new UncheckedIOException(e);
        }
        presetLoaded = true;
    }

    /**
     * 执行一个操作：插件的各个事件、校验（有错误的单据退出操作，警告不影响）、操作本身的保存。
     * 返回校验的错误和警告。
     */
    public static List<String> run(AbstractOperationServicePlugIn plugIn, String operationKey, DynamicObject... bills) {
        // Keys are given before any event, because validators' messages, plug-in writes and
        // related records all refer to the bill's key even before its first save.
        for (DynamicObject bill : bills) {
            if (bill.getPkValue() == null) {
                bill.set("id", ORM.create().genLongId(bill.getDynamicObjectType()));
            }
        }
        // Events come in the platform's order: prepare the fields, then let the plug-in add
        // validators for this operation key.
        plugIn.onPreparePropertys(new PreparePropertysEventArgs());
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs(operationKey);
        plugIn.onAddValidators(validatorArgs);

        // The same wrapped array goes to every validator, so each validator checks all bills,
        // including ones an earlier validator already rejected.
        ExtendedDataEntity[] dataEntities = Arrays.stream(bills).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        List<DynamicObject> passed = new ArrayList<>(Arrays.asList(bills));
        List<String> messages = new ArrayList<>();
        // Validators run in the order the plug-in added them, and for each one its warnings are
        // listed before its errors; that order is what the tests compare against.
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            validator.setDataEntities(dataEntities);
            validator.validate();
            validator.getWarningMessages().forEach((entity, texts) -> texts.forEach(text ->
                    messages.add("warning " + entity.getDataEntity().getString("billno") + ": " + text)));
            validator.getErrorMessages().forEach((entity, texts) -> {
                // An error removes the bill from the operation; a second error for the same bill
                // finds nothing left to remove.
                passed.remove(entity.getDataEntity());
                texts.forEach(text -> messages.add("error " + entity.getDataEntity().getString("billno") + ": " + text));
            });
        }
        messages.forEach(System.out::println);

        DynamicObject[] operated = passed.toArray(new DynamicObject[0]);
        // The plug-in gets only the bills that passed and does its own saving here, before the
        // runner's store change below.
        plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, operated));
        switch (operationKey) {
            case "submit":
                // Submit saves the in-memory bills after setting bill status B, so whatever the
                // plug-in set on them is stored as well.
                passed.forEach(bill -> bill.set("billstatus", StatusEnum.UNCHECKED.getValue()));
                SaveServiceHelper.save(operated);
                break;
            case "save":
                SaveServiceHelper.save(operated);
                break;
            case "unsubmit":
            case "unaudit":
                // These operations only change the stored bill status, leaving the plug-in's saved
                // changes in place; dounsign and any other key fall through with no runner change.
                setStoredBillStatus(operated, StatusEnum.TEMPSAVE);
                break;
            case "audit":
                setStoredBillStatus(operated, StatusEnum.CHECKED);
                break;
            case "delete":
                for (DynamicObject bill : operated) {
                    // Delete removes each passed bill by id from its own entity.
                    QFilter idFilter = new QFilter("id", "=", bill.getPkValue());
                    DeleteServiceHelper.delete(bill.getDynamicObjectType().getName(), new QFilter[]{idFilter});
                }
                break;
            default:
                break;
        }
        // The returned list holds the same warnings and errors printed above.
        return messages;
    }

    // 插件已保存自己的修改，这里只改存储中单据的单据状态
    private static void setStoredBillStatus(DynamicObject[] bills, StatusEnum status) {
        for (DynamicObject bill : bills) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDynamicObjectType());
            stored.set("billstatus", status.getValue());
            SaveServiceHelper.save(new DynamicObject[]{stored});
        }
    }
}
