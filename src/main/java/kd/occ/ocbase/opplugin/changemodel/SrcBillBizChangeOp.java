/*
 * Runs when the change operation on source bills ends its transaction: it looks up the change
 * model for the source bill's entity, builds change bills from the selected bills, saves them with
 * a change flag and marks the source bills as changing. Bills still on version "1" first get a
 * source-version change bill, which is saved, reloaded, given its source bill's status and saved
 * again. Change bills are then generated for every selected bill, with the change model's plugin
 * hooks called before the save and after it succeeds. The operation result's message lists the new
 * change bill numbers or the failure details.
 */
package kd.occ.ocbase.opplugin.changemodel;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.helper.changemodel.BillTypeHelper;
import kd.occ.ocbase.business.helper.changemodel.ChangeModelHelper;
import kd.occ.ocbase.common.enums.changemodel.BizChangeStatusEnum;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.OperationResultUtil;
import kd.occ.ocbase.opplugin.validation.changemodel.SrcBillBizChangeOpValidator;

/**
 * kd.occ.ocbase.opplugin.changemodel.SrcBillBizChangeOp
 * 源单变更操作，用于产生变更单，并将源单变更状态设为“变更中”
 *
 */
public class SrcBillBizChangeOp  extends AbstractOperationServicePlugIn{
    private static final Log log = LogFactory.getLog(SrcBillBizChangeOp.class);
    /*
     *操作名称为：变更
     *操作编码为：bizchange
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Registers the validator that checks the selected bills before this plugin's transaction
        // step runs.
        e.addValidator(new SrcBillBizChangeOpValidator());
    }


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        //加载后台服务的操作接口中添加从单据头加载字段单据状态、生效状态、变更状态、版本。
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("validstatus");
        e.getFieldKeys().add("changestatus");
        e.getFieldKeys().add("version");
        //加载后台服务的操作接口中添加从单据头加载字段单据类型。
        e.getFieldKeys().add("billtypeid");
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        //判断方法内的操作编码是否为变更bizchange，如果为false：不执行操作
        if ("bizchange".equals(e.getOperationKey())&& !CommonUtils.isNull(e.getDataEntities())) {
            //获取当前操作的单据数据包，赋值给对象bills
            DynamicObject[] bills = e.getDataEntities();
            //对业务数据包bills执行非空判断，若为空则不处理
            if(!CommonUtils.isNull(bills)) {
                //根据源单标识获取对应的变更模型，存储在changeModel，供后续取数
                DynamicObject changeModel = ChangeModelHelper.getChangeModel4SrcBill(bills[0].getDataEntityType().getName());
                //对变更对象changeModel进行非空判断，为空给出提示
                if(changeModel==null) {
                    // The change model is looked up from the first bill's entity only, so every
                    // bill in one call is handled as that same entity.
                    throw new KDBizException(String.format(ResManager.loadKDString("单据%1$s未配置变更模型", "SrcBillBizChangeOp_0", "occ-ocbase-opplugin", new Object[0]), bills[0].getDataEntityType().getName()));
                }
                //循环处理多条单据 ；
                //先处理第1版
                //筛选出版本号为1的单据，收集到firstSrcBills中
                List<DynamicObject>  firstSrcBills= Arrays.asList(bills).stream().filter(m->"1".equalsIgnoreCase(m.getString("version"))).collect(Collectors.toList());
                //根据第1版源单生成源版本变更单
                DynamicObject[] firstXBills =  ChangeModelHelper.generateFirstXBill(firstSrcBills.toArray(new DynamicObject[firstSrcBills.size()]));
                //当firstXBills不为空时，执行以下代码
                if(!CommonUtils.isNull(firstXBills)) {
                    //保存时设置变更标识
                    OperateOption option = OperateOption.create();
                    //通过setVariableValue的方法将变更标识设置为“１”。
                    option.setVariableValue("bizchange","1");
                    // The entity name comes from the first generated bill, so the whole array is
                    // saved as one entity type, with the option variable bizchange set to "1".
                    OperationResult saveOperate = SaveServiceHelper.saveOperate(firstXBills[0].getDataEntityType().getName(), firstXBills, option);
                    if(!saveOperate.isSuccess())
                    {
                        // Lists the first-version source bill numbers for the error, e.g. bills
                        // A001 and A002 give "|A001| |A002| ", then logs it and throws, so the
                        // later-version step is never reached.
                        StringBuilder buf=new StringBuilder();
                        for (DynamicObject firstSrcBill : firstSrcBills) {
                            buf.append('|');
                            buf.append(firstSrcBill.getString("billno"));
                            buf.append('|');
                            buf.append(' ');
                        }
                        //如果保存操作失败，则输出日志文件
                        String msg=String.format(ResManager.loadKDString("单据%1$s变更生成源版本失败,%2$s", "SrcBillBizChangeOp_5", "occ-ocbase-opplugin", new Object[0]),  buf.toString(),CommonUtils.getErrDetail(saveOperate));
                        log.error(msg);
                        throw new KDBizException(msg);
                    }

                    //重新加载单据以更新单据状态
                    DynamicObject[] firstXBillArray= BusinessDataServiceHelper.load(saveOperate.getSuccessPkIds().toArray(), firstXBills[0].getDynamicObjectType());
                    //通过循环语句遍历，将源单的单据状态同步到源版本变更单
                    for (DynamicObject firstXBill : firstXBillArray) {
                        // Pairs each saved change bill with its source by sourcebillid equal to
                        // the source id; get(0) expects exactly such a match among the
                        // first-version bills.
                        List<DynamicObject> srcs= firstSrcBills.stream().filter(m->firstXBill.getLong("sourcebillid")==m.getLong("id")).collect(Collectors.toList());
                        DynamicObject srcBill=srcs.get(0);
                        // The bill-status field name is looked up separately for the change bill's
                        // entity and the source bill's entity before the value is copied.
                        firstXBill.set(BillTypeHelper.getBillStatusNameByEntity(firstXBill.getDataEntityType().getName()), srcBill.get(BillTypeHelper.getBillStatusNameByEntity(srcBill.getDataEntityType().getName())));
                    }
                    //保存更新后的源版本变更单。
                    SaveServiceHelper.save(firstXBillArray);
                }

                //再处理后续版本
                DynamicObject[] xBills = ChangeModelHelper.generateXBill(bills);

                /**
                 * 生成变更单后，调用变更模型插件的beforeSrcBillChange方法
                 */
                ChangeModelHelper.executePluginMethod(changeModel, "beforeSrcBillChange", bills, xBills);

                //如果业务数据包xBills不为空，则带变更标识"bizchange"保存。
                if(!CommonUtils.isNull(xBills)) {
                    // Generated change bills are saved with the same bizchange flag as the
                    // first-version save.
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("bizchange","1");
                    OperationResult saveOperate = SaveServiceHelper.saveOperate(xBills[0].getDataEntityType().getName(), xBills, option);
                    StringBuffer buf=new StringBuffer();
                    StringBuilder msg= new StringBuilder();
                    //若保存成功，将源单的变更状态设为“变更中”并保存，汇总变更单号作为提示。否则变更失败。
                    if(saveOperate.isSuccess())
                    {
                        // Only after the change bills save do the source bills become "changing";
                        // the source save and the change bill update follow, and then the
                        // afterSrcBillChange hook.
                        for (DynamicObject bill : bills) {
                            //源单状态设为“变更中”
                            bill.set("changestatus", BizChangeStatusEnum.CHANGING.getValue());
                        }
                        //更新源单
                        SaveServiceHelper.save(bills);
                        //更新下游单据
                        SaveServiceHelper.update(xBills);

                        //生成变更单后，调用插件方法
                        ChangeModelHelper.executePluginMethod(changeModel, "afterSrcBillChange", bills, xBills);
                        // Builds the success message from each change bill number, e.g. two change
                        // bills give "[ |X1|  |X2| ]".
                        for (DynamicObject xBill : xBills) {
                            buf.append(" |");
                            buf.append(xBill.getString("changebillno"));
                            buf.append("| ");
                        }
                        msg.append(ResManager.loadKDString("变更单号:[","SrcBillBizChangeOp_1" , "occ-ocbase-opplugin", new Object[0])).append(buf).append(ResManager.loadKDString("]已经建立！","SrcBillBizChangeOp_2" , "occ-ocbase-opplugin", new Object[0]));
                        getOperationResult().setSuccess(true);
                        getOperationResult().setMessage(msg.toString());
                    }else {
                        // On failure no exception is thrown here, unlike the first-version step:
                        // the source bill numbers and validation errors are logged and returned as
                        // an unsuccessful operation result.
                        for (DynamicObject bill : bills) {
                            buf.append(" |");
                            buf.append(bill.getString("billno"));
                            buf.append("| ");
                        }
                        //如果保存操作失败，则输出日志文件
                        String errorMsg  =String.format(ResManager.loadKDString("单号%1$s变更失败,%2$s", "SrcBillBizChangeOp_6", "occ-ocbase-opplugin", new Object[0]), buf.toString(),OperationResultUtil.getValidateErrorMessage(saveOperate));
                        log.error(errorMsg);
                        msg.append(errorMsg);
                        getOperationResult().setSuccess(false);
                        getOperationResult().setMessage(msg.toString());
                    }

                }
            }
        }
    }
}
