/*
 * Adds company, soft-delete and create/update audit columns to an entity, and fills them in two
 * hooks that persistence code calls before writing: beforeInsert and beforeUpdate. Both hooks find
 * their collaborators through java.util.ServiceLoader, taking the first IdInsertPolicy and
 * ISessionProvider found. When no session provider is found, they leave the session-based columns
 * alone. getInsertFields and getUpdateFields reflect over the runtime class and its superclasses,
 * listing the non-static, non-transient fields that are non-null at call time. A hook must
 * therefore run before the list is taken for the columns it fills to be included.
 */
package com.calvatro.project.support.base.model;

import com.calvatro.project.support.base.model.spi.IdInsertPolicy;
import com.calvatro.project.support.base.session.ISessionProvider;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

import org.springframework.util.ReflectionUtils;

/**
 * A row of a company's table: audit columns, company and soft-delete flag. beforeInsert and
 * beforeUpdate fill them from the caller's session, and beforeInsert a missing id from the first
 * IdInsertPolicy; getInsertFields and getUpdateFields name the
 * fields holding a value at the time of the call.
 */
public class BasePO extends BaseEntity {

    /**
     * These are written once on insert, so getUpdateFields leaves them out even when they hold a
     * value.
     */
    private static final List<String> NOT_UPDATED = Arrays.asList("id", "companyId", "createTime", "createUserid", "createUsername");

    private Long companyId;
    private Integer isDeleted;
    private Date createTime;
    private Long createUserid;
    private String createUsername;
    private Date updateTime;
    private Long updateUserid;
    private String updateUsername;

    public void beforeInsert() {
        // The id is asked for only when it is still null and the policy does not leave the id
        // column to the database.
        IdInsertPolicy idPolicy = first(IdInsertPolicy.class);
        if (getId() == null && idPolicy != null && !idPolicy.excludeOnInsert(this)) {
            setId(idPolicy.getId(this));
        }
        ISessionProvider session = first(ISessionProvider.class);
        // A companyId set by the caller wins over the session's, so rows can be written for
        // another company on purpose.
        if (companyId == null && session != null) {
            companyId = session.getCompanyId();
        }
        if (isDeleted == null) {
            isDeleted = 0;
        }
        // createTime is always overwritten with the current time, even when the caller has set it.
        createTime = new Date();
        if (session != null) {
            createUserid = session.getUserId();
            createUsername = session.getUsername();
        }
    }

    public void beforeUpdate() {
        // Only the update columns are touched; the company and the creation columns keep whatever
        // they held.
        ISessionProvider session = first(ISessionProvider.class);
        updateTime = new Date();
        if (session != null) {
            updateUserid = session.getUserId();
            updateUsername = session.getUsername();
        }
    }

    @JsonIgnore
    public String[] getInsertFields() {
        return valuedFields(new ArrayList<>());
    }

    @JsonIgnore
    public String[] getUpdateFields() {
        return valuedFields(NOT_UPDATED);
    }

    /**
     * doWithFields visits the class's own fields, then those of each superclass. For example, a
     * Currency with id 5 and currencyName set, after beforeUpdate with a session, yields
     * currencyName, updateTime and the session's non-null update columns; id is left out.
     */
    private String[] valuedFields(List<String> excluded) {
        List<String> fields = new ArrayList<>();
        ReflectionUtils.doWithFields(getClass(), f -> {
            // The fields are private, so they must be made accessible before getField can read
            // them.
            ReflectionUtils.makeAccessible(f);
            if (!excluded.contains(f.getName()) && ReflectionUtils.getField(f, this) != null) {
                fields.add(f.getName());
            }
        }, f -> !Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers()));
        return fields.toArray(new String[0]);
    }

    /**
     * A new ServiceLoader is created on each call, so providers are instantiated again on every
     * hook; the result is null when none is registered.
     */
    private static <S> S first(Class<S> service) {
        Iterator<S> providers = ServiceLoader.load(service).iterator();
        return providers.hasNext() ? providers.next() : null;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Integer getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Integer isDeleted) {
        this.isDeleted = isDeleted;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Long getCreateUserid() {
        return createUserid;
    }

    public void setCreateUserid(Long createUserid) {
        this.createUserid = createUserid;
    }

    public String getCreateUsername() {
        return createUsername;
    }

    public void setCreateUsername(String createUsername) {
        this.createUsername = createUsername;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public Long getUpdateUserid() {
        return updateUserid;
    }

    public void setUpdateUserid(Long updateUserid) {
        this.updateUserid = updateUserid;
    }

    public String getUpdateUsername() {
        return updateUsername;
    }

    public void setUpdateUsername(String updateUsername) {
        this.updateUsername = updateUsername;
    }
}
