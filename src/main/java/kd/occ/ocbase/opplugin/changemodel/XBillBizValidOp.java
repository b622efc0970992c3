/*
 * Runs when the business-valid operation on change bills ends its transaction, writing each change
 * bill's content back to its source bill. For every change bill it reloads the full bill, loads
 * the source bill, raises its version, marks it changed with the current user and time, and copies
 * header writeback fields whose values really differ. Entry and sub-entry rows are then merged
 * into the source by each row's change type: update rows overwrite the matching source row, cancel
 * rows remove it and add-new rows append a new row. The collected source bills are saved once,
 * between the change model's beforeXBillBizValid and afterXBillBizValid plugin hooks.
 */
package kd.occ.ocbase.opplugin.changemodel;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.occ.ocbase.business.helper.changemodel.ChangeModelHelper;
import kd.occ.ocbase.common.enums.CloseStatus;
import kd.occ.ocbase.common.enums.changemodel.BizChangeStatusEnum;
import kd.occ.ocbase.common.enums.changemodel.BizChangeTypeEnum;
import kd.occ.ocbase.common.enums.changemodel.ChangeTypeEnum;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.opplugin.validation.changemodel.XBillBizValidOpValidator;

/**
 * kd.occ.ocbase.opplugin.changemodel.XBillBizValidOp
 * 变更工单业务生效操作，将变更内容反写到源单，并将源单变更状态设为已变更
 *
 */
public class XBillBizValidOp extends AbstractOperationServicePlugIn {
    private static final Log LOGGER = LogFactory.getLog(XBillBizValidOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Registers the validator that checks the change bills before this plugin's transaction
        // step runs.
        e.addValidator(new XBillBizValidOpValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        //加载后台服务的操作接口中添加从单据头加载字段来源单据id、来源单据实体、变更信息、单据版本 。
        e.getFieldKeys().add("sourcebillid");
        e.getFieldKeys().add("sourcebillentity");
        e.getFieldKeys().add("sourcebillid");
        e.getFieldKeys().add("changebizdate");
        e.getFieldKeys().add("changereason");
        e.getFieldKeys().add("changebillno");
        e.getFieldKeys().add("version");
    }
    /**
     * 将变更工单的内容反写到源单，并更新源单的版本和变更信息
     * @param e
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        if (!CommonUtils.isNull(e.getDataEntities())) {
            DynamicObject[] bills = e.getDataEntities();
            // The change model is found from the first change bill's entity; when none is found no
            // source bill is collected, so nothing is saved and neither hook runs.
            DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(bills[0].getDataEntityType().getName());

            // Source bills to save together after the loop; a source bill is added only when its
            // change bill has a source id, a source entity and a loadable source.
            List<DynamicObject> srcbills = new ArrayList<>(bills.length);
            for (DynamicObject bill : bills) {
                // Reloads the complete change bill, since the operation only loaded the prepared
                // header fields; only the loop variable is replaced, so the hooks still receive
                // the original array.
                bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDynamicObjectType().getName());

                //根据当前变更工单获取变更模型，获取成功则处理，否则不处理；
                if (!CommonUtils.isNull(changeModel)) {
                    //通过对象bill中的源单单据实体entity进行查询，
                    String sourcebillentity = bill.getString("sourcebillentity");
                    //通过对象bill中查询的原单id，并赋值给Long型变量sourcebillid。
                    Long sourcebillid =  bill.getLong("sourcebillid");
                    //若原单单据id或者源单单据实体为空，则不进行下面操作，跳过这步骤。
                    if(sourcebillid!=null&&sourcebillentity!=null)
                    {
                        //通过方法loadSingle，查询原单单据实体为原单id下的单据，把其赋值给对象srcBill。
                        DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(sourcebillid, sourcebillentity);
                        //若新对象srcBill为空则不处理。
                        if(!CommonUtils.isNull(srcBill))
                        {
                            // Normalises the version before raising it: null, "", "0", "0.x" and
                            // "1.x" become "1", giving 2; "3" gives 4; a value such as "2.5" fails
                            // to parse, is logged, and the new version stays 1.
                            String version = srcBill.getString("version");
                            //若获取的原单单据版本为空、为0，或者以“0.”、“1.”开头，则令版本version等于1，
                            if(version==null||version.length()==0|| version.equals("0")||version.startsWith("0.")||version.startsWith("1."))
                            {
                                version="1";
                            }
                            //令newVersion进行基础值为1的递增。
                            int newVersion=1;
                            try {
                                newVersion=Integer.parseInt(version)+1;
                            } catch (NumberFormatException ee) {
                                LOGGER.error(ee);
                            }

                            //给原单据对象srcBill里字段版本version赋值newVersion，且把字段变更状态changestatus赋值为BizChangeStatusEnum.CHANGED.getValue()。
                            srcBill.set("version",newVersion);
                            srcBill.set("changestatus", BizChangeStatusEnum.CHANGED.getValue());
                            //(给改变者赋值为当前用户)
                            DynamicObject changer=BusinessDataServiceHelper.loadSingle(UserServiceHelper.getCurrentUserId(),"bos_user");
                            // The changer is set to the current user's bos_user object, and
                            // changedate is set to the current server time.
                            srcBill.set("changer",changer);
                            //(给修改时间赋值为当前时间)
                            Date changedate= TimeServiceHelper.now();
                            srcBill.set("changedate",changedate);
                            //加入待保存的源单集合
                            srcbills.add(srcBill);
                            // Header writeback fields are taken from the change bill's type, and a
                            // value is copied only when isRealChanged reports a real difference
                            // from the source.
                            String[] enablePropertys = ChangeModelHelper.getAllWritebackProperty(bill.getDynamicObjectType());
                            //循环可回写的字段：变更工单能修改
                            for (String enableProperty : enablePropertys) {
                                //取得对象srcBill中字段enableProperty的值。
                                Object oldObject = srcBill.get(enableProperty);
                                //取得对象bill中字段enableProperty的值。
                                Object newObject = bill.get(enableProperty);
                                //比较oldObject与newObject是否存在差异，若存在，则反写到源单。
                                if (CommonUtils.isRealChanged(oldObject,newObject)){
                                    ChangeModelHelper.setTargetField(srcBill,bill,enableProperty,enableProperty);
                                }
                            }

                            //获取到所有子单据
                            List<EntityType> xBillentryEntitys = ChangeModelHelper.getChildEntities(bill.getDataEntityType());


                            // Each child entity is written back only when it has writeback fields
                            // and the change model maps it, with the mapping supplying the
                            // changetype and srcid field names.
                            for (EntityType xBillentryEntity : xBillentryEntitys) {

                                Map<String,String> fieldmap = getXBillEntryAndField(changeModel).get(xBillentryEntity.getName());

                                String[] enableEntryPropertys =  ChangeModelHelper.getAllWritebackProperty(bill.getDynamicObjectType(), xBillentryEntity.getName());
                                if(!CommonUtils.isNull(enableEntryPropertys)&&!CommonUtils.isNull(fieldmap)){
                                    IDataEntityType parent = xBillentryEntity.getParent();
                                    // A direct entry of the header is merged as one collection; a
                                    // deeper entry is merged row by row under its parent entry.
                                    if(parent.getName().equalsIgnoreCase(bill.getDataEntityType().getName())){
                                        DynamicObjectCollection xBillEntrys = bill.getDynamicObjectCollection(xBillentryEntity.getName());
                                        DynamicObjectCollection srcBillEntrys = srcBill.getDynamicObjectCollection(xBillentryEntity.getName());
                                        updateEntrys(srcBillEntrys,xBillEntrys,fieldmap,enableEntryPropertys,changeModel);
                                    }else{
                                        Map<String,String> entryFieldmap = getXBillEntryAndField(changeModel).get(parent.getName());//父分录的字段映射
                                        LOGGER.info(ResManager.loadKDString("反写子单据体 父单据据体:","XBillBizValidOp_0" , "occ-ocbase-opplugin", new Object[0])+(xBillentryEntity.getName()+":"+parent.getName()+":"+entryFieldmap.toString()));
                                        // Cancelled parent rows are dropped first, and the
                                        // remaining change rows are paired with source parent rows
                                        // by position, so row i of the change bill must correspond
                                        // to row i of the source.
                                        List<DynamicObject> xBillEntrys = new ArrayList<>(bill.getDynamicObjectCollection(parent.getName()));
                                        /**
                                         * 取消的不需要考虑
                                         */
                                        xBillEntrys = xBillEntrys.stream().filter(xBillEntry -> !BizChangeTypeEnum.CANCEL.getValue().equals(xBillEntry.get(entryFieldmap.get("changetype")))).collect(Collectors.toList());
                                        DynamicObjectCollection srcBillEntrys = srcBill.getDynamicObjectCollection(parent.getName());

                                        for ( int i=0;i<xBillEntrys.size();i++) {
                                            DynamicObjectCollection xBillDetails = xBillEntrys.get(i).getDynamicObjectCollection(xBillentryEntity.getName());
                                            DynamicObjectCollection srcBillDetails = srcBillEntrys.get(i).getDynamicObjectCollection(xBillentryEntity.getName());
                                            updateEntrys(srcBillDetails,xBillDetails,fieldmap,enableEntryPropertys,changeModel);
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Runs beforeXBillBizValid, one save of all collected source bills and
            // afterXBillBizValid, in that order.
            if(!CollectionUtils.isEmpty(srcbills)){
                ChangeModelHelper.executePluginMethod(changeModel, "beforeXBillBizValid", srcbills.toArray(new DynamicObject[srcbills.size()]), bills);
                SaveServiceHelper.save(srcbills.toArray(new  DynamicObject[srcbills.size()]));
                ChangeModelHelper.executePluginMethod(changeModel, "afterXBillBizValid", srcbills.toArray(new DynamicObject[srcbills.size()]), bills);
            }
        }
    }

    /**
     * Merges one change-bill entry collection into the matching source collection using the
     * entry's changetype and srcid field names from fieldmap, and maps each writeback field to its
     * source name through the change model's mappingentity.
     */
    private void updateEntrys(DynamicObjectCollection srcBillEntrys,DynamicObjectCollection xBillEntrys,Map<String,String> fieldmap,String[] enableEntryPropertys,DynamicObject changeModel){


        if(!CommonUtils.isNull(xBillEntrys)){
            //源单的id为0且changetype为空的，视为新增
            xBillEntrys.stream().
                    filter(m->m.getLong(fieldmap.get("srcid")) ==0).
                    filter(m->CommonUtils.isNull(m.getString(fieldmap.get("changetype")))).forEach(m->{
                m.set(fieldmap.get("changetype"),ChangeTypeEnum.ADDNEW.getValue());
            });



            boolean isChangeBill = "ocbsoc_xsaleorder".equals(((DynamicObject)xBillEntrys.get(0).getParent()).getDynamicObjectType().getName());
            // 销售变更单的recdiscountentry分录，先清空源单对应分录
            if (isChangeBill && "recdiscountentry".equals(xBillEntrys.get(0).getDynamicObjectType().getName())) {
                srcBillEntrys.clear();
            }


        }

        try {

            for (DynamicObject xBillEntry : xBillEntrys) {

                // An UPDATE row overwrites the source row whose id equals the row's srcid value;
                // the break stops after the first match.
                if(BizChangeTypeEnum.UPDATE.getValue().equals(xBillEntry.get(fieldmap.get("changetype")))){

                    for (DynamicObject srcBillEntry : srcBillEntrys) {
                        if(srcBillEntry.getLong("id")==xBillEntry.getLong(fieldmap.get("srcid"))){
                            for (String entryProperty : enableEntryPropertys) {
                                //按变更模型的字段映射取源单字段名，无映射时使用同名字段
                                List<String> srcentryPropertys = changeModel.getDynamicObjectCollection("mappingentity").
                                        stream().filter(m-> m.getString("sourcefield").equalsIgnoreCase(entryProperty)).map(m-> m.getString("targetfield")).
                                        collect(Collectors.toList());
                                // The first mappingentity row whose sourcefield equals the
                                // property, ignoring case, supplies the source field; with no such
                                // row the source field has the same name.
                                String srcentryProperty = !CommonUtils.isNull(srcentryPropertys) ? srcentryPropertys.get(0) : entryProperty;

                                ChangeModelHelper.setTargetField(srcBillEntry, xBillEntry,srcentryProperty, entryProperty);
                            }
                            LOGGER.info(String.format(ResManager.loadKDString("修改源分录%s,源单id%s,字段标识%s","XBillBizValidOp_1" , "occ-ocbase-opplugin", new Object[0]),srcBillEntry.getDataEntityType().getName(), srcBillEntry.getLong("id"),Arrays.asList(enableEntryPropertys).toString()));
                            break;
                        }
                    }
                }else if(BizChangeTypeEnum.CANCEL.getValue().equals(xBillEntry.get(fieldmap.get("changetype")))){
                    for (DynamicObject srcBillEntry : srcBillEntrys) {
                        if(srcBillEntry.getLong("id")==xBillEntry.getLong(fieldmap.get("srcid"))){
                            // Removing while iterating is followed at once by break, so the loop's
                            // iterator is not advanced over the changed collection.
                            srcBillEntrys.remove(srcBillEntry);
                            LOGGER.info(MessageFormat.format(ResManager.loadKDString("修改源分录{0},源单id{1}","XBillBizValidOp_2" , "occ-ocbase-opplugin", new Object[0]),srcBillEntry.getDataEntityType().getName(), srcBillEntry.getLong("id")));
                            break;
                        }
                    }
                }else if (BizChangeTypeEnum.ADDNEW.getValue().equals(xBillEntry.get(fieldmap.get("changetype")))) {
                    // An ADDNEW row appends a source row; seq is set from the size after the
                    // append, e.g. three existing rows give the new row seq 4.
                    DynamicObject srcBillEntry = srcBillEntrys.addNew();
                    // 销售变更单的itementry、recentryentity分录新增行，沿用变更单分录id
                    boolean isChangeBill = "ocbsoc_xsaleorder".equals(((DynamicObject)xBillEntry.getParent()).getDynamicObjectType().getName());
                    if (isChangeBill && ("itementry".equals(xBillEntry.getDynamicObjectType().getName())|| "recentryentity".equals(xBillEntry.getDynamicObjectType().getName()))) {
                        // For the sales change bill's itementry and recentryentity the new source
                        // row takes the change row's id.
                        srcBillEntry.set("id", xBillEntry.getPkValue());
                    }
                    srcBillEntry.set("seq",srcBillEntrys.size());
                    //销售变更单新增商品行时，设置行关闭状态和拣货状态
                    if (isChangeBill && "itementry".equals(xBillEntrys.get(0).getDynamicObjectType().getName())) {
                        // Goods rows added from a sales change bill start with the NORMAL close
                        // status and picking status "A".
                        srcBillEntry.set("entryclosestatus", CloseStatus.NORMAL.toString());
                        srcBillEntry.set("entrypickingstatus", "A");
                    }
                    for (String entryProperty : enableEntryPropertys) {
                        //按变更模型的字段映射取源单字段名，无映射时使用同名字段
                        List<String> srcentryPropertys = changeModel.getDynamicObjectCollection("mappingentity").
                                stream().filter(m-> m.getString("sourcefield").equalsIgnoreCase(entryProperty)).map(m-> m.getString("targetfield")).
                                collect(Collectors.toList());
                        String srcentryProperty = !CommonUtils.isNull(srcentryPropertys) ? srcentryPropertys.get(0) : entryProperty;


                        ChangeModelHelper.setTargetField(srcBillEntry, xBillEntry,srcentryProperty, entryProperty);
                    }
                    LOGGER.info(String.format(ResManager.loadKDString("新增源分录%s,源字段标识%s","XBillBizValidOp_3" , "occ-ocbase-opplugin", new Object[0]),srcBillEntry.getDataEntityType().getName(), Arrays.asList(enableEntryPropertys).toString()));
                }
            }
        }catch (Exception e){
            // Logs the failure with the method name and rethrows it unchanged, so the operation
            // still fails.
            LOGGER.error("updateEntrys", e);
            throw e;
        }


    }


    //获取变更工单各分录的字段映射
    protected Map<String, Map<String, String>> getXBillEntryAndField(DynamicObject changeModel) {
        // Protected, so a subclass can supply a different entry-to-field mapping for its change
        // model.
        return ChangeModelHelper.getXBillEntryAndField(changeModel);
    }

}
