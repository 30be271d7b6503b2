// Stand-in for Mob's SMSSDK (cn.smssdk): the callback that receives the result of an SMS code request.
package cn.smssdk;

public class EventHandler {

    /**
     * Called on a worker thread when a request ends. result is SMSSDK.RESULT_COMPLETE or SMSSDK.RESULT_ERROR;
     * data is a Boolean on success and a Throwable on failure.
     */
    public void afterEvent(int event, int result, Object data) {
    }
}
