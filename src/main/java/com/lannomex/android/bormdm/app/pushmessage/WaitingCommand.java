/*
 * Queue entry that carries a command id together with its queue bookkeeping. The fail counter only
 * goes up, and the queue id is transient, so default Java serialization leaves it out.
 */
package com.lannomex.android.bormdm.app.pushmessage;

import com.lannomex.android.bormdm.app.queue.QueueItem;

public class WaitingCommand implements QueueItem {
  private static final long serialVersionUID = 1L;
  private final String commandId;
  private int failCount = 0;
  private Integer processId;
  private transient Long queueId;

  public WaitingCommand(String commandId) {
    this.commandId = commandId;
  }

  public String getCommandId() {
    return commandId;
  }

  public int getFailCount() {
    return failCount;
  }

  public Integer getProcessId() {
    return processId;
  }

  public Long getQueueId() {
    return queueId;
  }

  /**
   * The only way to change failCount. It starts at 0 and has no setter or reset.
   */
  public void incrementFailCount() {
    ++failCount;
  }

  public void setProcessId(Integer processId) {
    this.processId = processId;
  }

  public void setQueueId(Long queueId) {
    this.queueId = queueId;
  }
}
