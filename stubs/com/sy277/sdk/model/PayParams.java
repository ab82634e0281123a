// Stand-in for the 277 channel SDK, which no registry serves: only the members the plug-in calls.
package com.sy277.sdk.model;

/**
 * Stand-in: the order that the plug-in hands to the channel's pay.
 */
public class PayParams {
    public String extendsinfo;
    public String username;
    public String token;
    public String serverid;
    public int amount;
    public String role_id;
    public String role_name;
    public String product_name;
    public String servername;
    public String out_trade_no;
}
