package com.almetix.iapppdf.listener;

/**
 * 印章版本升级，服务器返回当前印章的新哈希值。
 */
public interface OnKGSealGetNewHashListener {
    /**
     * 将当前印章的哈希值和唯一标识传输到该接口，服务器根据唯一标识查询是否存在新版本的印章文件。
     * 如果有则返回新版本印章的哈希值，否则返回null或原先的hashCode即可。
     * @param uniqueId 印章唯一标识
     * @param hashCode 当前印章哈希值
     * @return 新印章的哈希值
     */
    public String onGetNewHash(String uniqueId,String hashCode);
}
