/*
 * Coordinates data task records between the session, the configuration and the read and write
 * stores. Queries are scoped by default to the configured pool and company and to rows that are
 * not deleted, and can also be narrowed to the session's merchants. New tasks are stamped with the
 * same scope plus creator and server details. Status changes read the task by id, set the new
 * status and write the whole task back through updateTask.
 */
package com.calvatro.project.support.data.task;

import com.calvatro.db.query.PageVO;
import com.calvatro.project.query.PageQueryArgs;
import com.calvatro.project.support.base.OdyHelper;
import com.calvatro.project.support.data.DataConst;
import com.calvatro.project.support.config.code.ConfigManager;
import com.calvatro.project.support.session.SessionHelper;

import java.util.List;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.util.Assert;

public class DataTaskManager {
    private IDataTaskRead dataTaskRead;
    private IDataTaskWrite dataTaskWrite;
    private ConfigManager configManager;

    public DataTaskManager(IDataTaskRead dataTaskRead, IDataTaskWrite dataTaskWrite, ConfigManager configManager) {
        this.dataTaskRead = dataTaskRead;
        this.dataTaskWrite = dataTaskWrite;
        this.configManager = configManager;
    }

    public DataTask getById(Long id) {
        return getById(id, DataTask.class);
    }

    public <T extends DataTask> T getById(Long id, Class<T> taskClass) {
        return dataTaskRead.getById(id, taskClass);
    }

    public PageVO<DataTask> listPage(PageQueryArgs args, boolean filterDataAuth) {
        return listPage(args, filterDataAuth, DataTask.class);
    }

    public <T extends DataTask> PageVO<T> listPage(PageQueryArgs args, boolean filterDataAuth, Class<T> taskClass) {
        // Each default is applied only when the caller has not set that filter already, so
        // explicit filters take precedence over the configuration.
        if (!args.hasFilter("pool")) {
            args.with("pool", configManager.getPool());
        }
        if (!args.hasFilter("companyId")) {
            args.with("companyId", configManager.getCompanyId());
        }
        if (!args.hasFilter("isDeleted")) {
            args.with("isDeleted", 0);
        }
        if (filterDataAuth) {
            Integer platformId = SessionHelper.getPlatformId();
            List<Long> merchantIds = SessionHelper.getMerchantIds();
            // On the OSS platform, -1 is added to the merchant id list before filtering, so rows
            // with merchantId -1 also pass the merchant filter.
            if (Objects.equals(SessionHelper.PLATFORM_OSS, platformId)) {
                merchantIds.add(-1L);
            }
            // When the merchant list is empty, no merchant filter is added and the query is not
            // restricted by merchant.
            if (CollectionUtils.isNotEmpty(merchantIds)) {
                args.with("merchantId", merchantIds);
            }
        }
        return dataTaskRead.listPage(args, taskClass);
    }

    /**
     * 新增任务
     */
    public Long addTask(DataTask task) {
        // The constructor does not reject a null writer, so add fails here with a pointer to the
        // enabling configuration key.
        checkWritable();
        task.setCompanyId(configManager.getCompanyId());
        task.setPool(configManager.getPool());
        task.setIsDeleted(0);
        task.setCreateUserid(SessionHelper.getUserId());
        task.setCreateUsername(SessionHelper.getUsername());
        task.setServerIp(OdyHelper.getLocalIp());
        // The generated key is copied back onto the task so the caller's object matches the stored
        // row.
        Long id = dataTaskWrite.add(task);
        task.setId(id);
        return id;
    }

    public int updateTask(DataTask task) {
        return dataTaskWrite.update(task);
    }

    public void taskDone(Long taskId) {
        DataTask task = getById(taskId);
        // Spring's Assert throws IllegalArgumentException for an unknown id before any write
        // happens.
        Assert.notNull(task, "Task with id:" + taskId + " is not found");
        task.setStatus(DataConst.STATUS_DONE);
        updateTask(task);
    }

    /**
     * Follows the same flow as taskDone and also records errorMessage as the failed message.
     */
    public void taskError(Long taskId, String errorMessage) {
        DataTask task = getById(taskId);
        Assert.notNull(task, "Task with id:" + taskId + " is not found");
        task.setFailedMessage(errorMessage);
        task.setStatus(DataConst.STATUS_ERROR);
        updateTask(task);
    }

    private void checkWritable() {
        if (dataTaskWrite == null) {
            throw new UnsupportedOperationException("当前不支持修改操作, 请检查配置项:com.calvatro.project.data.enableTaskMgt");
        }
    }
}
