/*
 * Mutable record of one background import or export task, one row of data_task. It holds the pool
 * and task type, numeric type and status codes, the file name with the paths of the file and of
 * the failed-rows file, a failure message, total, success and failed counts, start and end times,
 * a merchant id and the server address. All fields are plain get and set pairs with boxed numbers,
 * so an unset value reads as null.
 */
package com.calvatro.project.support.data.task;

import com.calvatro.project.support.base.model.BasePO;

import java.util.Date;

/**
 * 后台导入导出任务，表 data_task；type、status 取值见 DataConst
 */
public class DataTask extends BasePO {

    private String pool;
    private String taskType;
    private Integer type;
    /**
     * Boxed status code; compare with equals or unbox after a null check, since == on Integer
     * outside the cached range -128 to 127 compares references.
     */
    private Integer status;
    private String fileName;
    private String filePath;
    /**
     * Separate from filePath, so a task can keep both its own file and a file of failed rows.
     */
    private String failedFilePath;
    private String failedMessage;
    /**
     * The three counts are independent fields; nothing here keeps successCount plus failedCount
     * equal to totalCount.
     */
    private Integer totalCount;
    private Integer successCount;
    private Integer failedCount;
    private Date startTime;
    private Date endTime;
    private Long merchantId;
    private String serverIp;

    public String getPool() {
        return pool;
    }

    public void setPool(String pool) {
        this.pool = pool;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFailedFilePath() {
        return failedFilePath;
    }

    public void setFailedFilePath(String failedFilePath) {
        this.failedFilePath = failedFilePath;
    }

    public String getFailedMessage() {
        return failedMessage;
    }

    public void setFailedMessage(String failedMessage) {
        this.failedMessage = failedMessage;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Integer totalCount) {
        this.totalCount = totalCount;
    }

    public Integer getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(Integer successCount) {
        this.successCount = successCount;
    }

    public Integer getFailedCount() {
        return failedCount;
    }

    public void setFailedCount(Integer failedCount) {
        this.failedCount = failedCount;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Long getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(Long merchantId) {
        this.merchantId = merchantId;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }
}
