/*
 * Gives the name of the field that holds an entity's bill status, as registered in its metadata.
 */
package kd.occ.ocbase.business.helper.changemodel;

import kd.bos.entity.EntityMetadataCache;

/**
 * 单据类型元数据工具
 */
public class BillTypeHelper {
    /**
     * 单据的单据状态字段标识
     */
    public static String getBillStatusNameByEntity(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName).getBillStatus();
    }
}
