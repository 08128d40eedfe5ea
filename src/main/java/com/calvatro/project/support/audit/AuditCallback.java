/*
 * Receives the approval service's verdict and turns the posted bill back into the typed payload
 * with the converter configured for its audit type. It then records the status, invokes the
 * configured handler and publishes a passed or rejected event.
 */
package com.calvatro.project.support.audit;

import com.calvatro.project.model.vo.Result;
import com.calvatro.project.support.audit.event.AuditPassedEvent;
import com.calvatro.project.support.audit.event.AuditRejectedEvent;
import com.calvatro.util.value.ValueUtils;

import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping({"/open/audit"})
@RestController
public class AuditCallback {
    private Logger logger = LoggerFactory.getLogger(getClass());
    @Resource
    private AuditClient auditClient;
    @Resource
    private ApplicationEventPublisher applicationEventPublisher;

    @PostMapping({"/callback"})
    public <I> Result onAuditResponse(@RequestBody Map<String, Object> param) {
        try {
            int approvalResult = ValueUtils.convert(param.get("approvalResult"), int.class);
            // The keys read here are the ones AuditClient.audit puts into the variable map it
            // posts.
            Map<String, Object> out = (Map) param.get("userBillInfo");
            String auditCode = ValueUtils.convert(out.get(IAuditData.AUDIT_CODE), String.class);
            int auditType = ValueUtils.convert(out.get(IAuditData.AUDIT_TYPE), int.class);
            IAuditData<I> data = this.auditClient.getData(auditType);
            IAuditHandler<I> handler = this.auditClient.getHandler(auditType);

            I in = data.read(auditType, out);

            // Only 1 counts as approval; any other value takes the rejection path and stores
            // status 2.
            if (approvalResult == 1) {
                // The status update comes before the handler and the event, so a failure in either
                // one is reported as Result.ERROR after the update call has already been made.
                this.auditClient.upateAuditStatus(auditType, auditCode, 1, param);
                handler.onPassed(auditType, in);
                this.applicationEventPublisher.publishEvent(new AuditPassedEvent(auditCode, auditType, param));
            } else {
                this.auditClient.upateAuditStatus(auditType, auditCode, 2, param);
                handler.onRejected(auditType, in);
                this.applicationEventPublisher.publishEvent(new AuditRejectedEvent(auditCode, auditType, param));
            }

            return Result.OK;
        } catch (Exception e) {
            this.logger.error("An exception occured on audit callback", e);

            return Result.ERROR;
        }
    }
}
