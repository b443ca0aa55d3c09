/*
 * Message carrying six string fields, each public and also reachable through a getter and setter
 * pair. It inherits Serializable from BaseMessage.
 */
package quatetix.saas.mobileshield.sdk.model;

public class CommandMessage extends BaseMessage {

    public String result;
    public String msg;
    public String certCommand;
    public String command;
    public String randomB;
    public String appId;

    public String getAppId() {
        return appId;
    }

    public String getCertCommand() {
        return certCommand;
    }

    public String getCommand() {
        return command;
    }

    public String getMsg() {
        return msg;
    }

    public String getRandomB() {
        return randomB;
    }
    public String getResult() {
        return result;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setCertCommand(String certCommand) {
        this.certCommand = certCommand;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * Stores its argument in randomB, the same field that getRandomB returns.
     */
    public void setRandomB(String b) {
        this.randomB = b;
    }
    public void setResult(String result) {
        this.result = result;
    }
}
