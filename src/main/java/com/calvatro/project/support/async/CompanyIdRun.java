/*
 * Carries the company id from the thread that submits an async task into the thread that runs it.
 * init captures the id into the shared RunContext when the task is decorated, and run installs it
 * in SessionHelper around the rest of the chain.
 */
package com.calvatro.project.support.async;

import com.calvatro.architecture.caddy.SystemContext;
import com.calvatro.project.support.session.SessionHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompanyIdRun implements IRun {
    private static Logger logger = LoggerFactory.getLogger(CompanyIdRun.class);

    @Override
    public void init(RunContext ctx) {
        Long companyId = SystemContext.getCompanyId();
        ctx.set("companyId", companyId);
        if (logger.isDebugEnabled()) {
            logger.info("Init companyIdRun: " + companyId);
        }
    }

    @Override
    public void run(IRunChain chain, RunContext ctx) {
        try {

            Long companyId = ctx.get("companyId", Long.class);
            SessionHelper.setCompanyId(companyId);
            if (logger.isDebugEnabled()) {
                logger.info("On sessionRun: " + companyId);
            }
            chain.next();
        } finally {
            // Cleared even when the task throws, so a pooled worker thread does not keep this id
            // for its next task.
            SessionHelper.clearCompanyId();
        }
    }
}
