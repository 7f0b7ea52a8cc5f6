/*
 * Records one virtual user's request and response with the measured response time, and toString
 * renders it as a comma-separated line.
 */
package com.fy.test.tools.qg.model;

public class TestReporrItem {
    private VUserConfig vuser;
    private double responseTime;
    /**
     * Left null by the constructor; only setDes fills it, and toString leaves it out.
     */
    private String des;
    private String request;
    private String response;

    public VUserConfig getVuser() {
        return vuser;
    }

    public TestReporrItem(VUserConfig vuser, double responseTime,String request,String response) {
        this.vuser = vuser;
        this.responseTime = responseTime;
        this.request = request;
        this.response = response;

    }

    public double getResponseTime() {
        return responseTime;
    }

    public String getRequest() {
        return request;
    }

    public String getDes() {
        return des;
    }

    public void setDes(String des) {
        this.des = des;
    }

    @Override
    public String toString() {
        // Column order is agent code, player id, user id, user name, request, response, response
        // time; vuser must be non-null here.
        return vuser.getAgentCode() + "," + vuser.getPlayerId() + "," + vuser.getUserID() + ","+ vuser.getUserName() + "," +  request + "," + response + "," + responseTime;
    }
}
