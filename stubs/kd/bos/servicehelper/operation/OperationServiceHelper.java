/*
 * Stand-in of the host platform: the host's run of a save. It runs the classes
 * that metadata.properties names for the entity's operation: plug-in events in the order of a save,
 * and every validator; the records that got an error are not saved.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber,
            DynamicObject[] dataEntities, OperateOption option) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        List<AbstractValidator> validators = new ArrayList<>();
        for (String className : EntityMetadataCache.getMetadata(entityNumber + "." + operationKey).split(",")) {
            if (className.isEmpty()) {
                continue;
            }
            Object instance;
            try {
                instance = Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            if (instance instanceof AbstractValidator) {
                validators.add((AbstractValidator) instance);
            } else {
                ((AbstractOperationServicePlugIn) instance).setContext(entityType, option);
                plugIns.add((AbstractOperationServicePlugIn) instance);
            }
        }
        AddValidatorsEventArgs addValidatorsArgs = new AddValidatorsEventArgs(dataEntities, validators);
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.initialize(new InitOperationArgs());
            // The field keys a plug-in adds are ignored and every record arrives whole, while the
            // platform loads only the fields that the operation or its plug-ins ask for.
            plugIn.onPreparePropertys(new PreparePropertysEventArgs());
            plugIn.onAddValidators(addValidatorsArgs);
        }

        ExtendedDataEntity[] extendedEntities = Arrays.stream(dataEntities)
                .map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        for (AbstractValidator validator : validators) {
            validator.setContext(entityNumber, extendedEntities);
            validator.validate();
        }
        OperationResult result = new OperationResult(dataEntities.length);
        List<DynamicObject> valid = new ArrayList<>();
        for (ExtendedDataEntity extendedEntity : extendedEntities) {
            result.getAllErrorOrValidateInfo().addAll(extendedEntity.getErrors());
            if (extendedEntity.getErrors().isEmpty()) {
                valid.add(extendedEntity.getDataEntity());
            }
        }

        if (!valid.isEmpty()) {
            DynamicObject[] saving = valid.toArray(new DynamicObject[0]);
            plugIns.forEach(plugIn -> plugIn.beforeExecuteOperationTransaction(new BeforeOperationArgs(saving)));
            // No database transaction surrounds this save, so nothing rolls back when a later
            // plug-in event throws, unlike the platform, which saves inside a transaction.
            SaveServiceHelper.save(saving);
            plugIns.forEach(plugIn -> plugIn.endOperationTransaction(new EndOperationTransactionArgs()));
            plugIns.forEach(plugIn -> plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(saving)));
            for (DynamicObject saved : saving) {
                result.getSuccessPkIds().add(saved.getPkValue());
            }
        }
        ReturnOperationArgs returnArgs = new ReturnOperationArgs(result);
        plugIns.forEach(plugIn -> plugIn.onReturnOperation(returnArgs));
        return result;
    }
}
