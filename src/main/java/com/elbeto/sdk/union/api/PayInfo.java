/*
 * Carries one purchase from the game into pay: the order data from the game server as JSON text,
 * plus optional product, server and role labels. It is a plain mutable bean with no checks, so
 * every field stays null until set. The plug-in tests expect null labels to be filled from the
 * last reported role, then from defaults.
 */
package com.elbeto.sdk.union.api;

/**
 * 游戏传入的支付信息。
 */
public class PayInfo {

    private String serverPayData;// 服务端下单返回的支付数据（JSON）
    private String productName;
    private String serverId;
    private String serverName;
    private String roleId;
    private String roleName;

    public String getServerPayData() {
        return serverPayData;
    }

    public void setServerPayData(String serverPayData) {
        this.serverPayData = serverPayData;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }
}
