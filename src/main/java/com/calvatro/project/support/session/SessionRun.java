/*
 * Carries session state and locale from the thread that sets up a task to the thread that runs it:
 * init stores a session copy in the shared RunContext, and run, which needs init first on that
 * same context, installs it around the rest of the chain.
 */
package com.calvatro.project.support.session;

import com.calvatro.project.support.async.IRun;
import com.calvatro.project.support.async.IRunChain;
import com.calvatro.project.support.async.RunContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.i18n.SimpleLocaleContext;

public class SessionRun implements IRun {

	private static Logger logger = LoggerFactory.getLogger(SessionRun.class);
	
	@Override
	public void init(RunContext ctx) {
		SessionHelper.SessionCopy sessionCopy = SessionHelper.createSessionCopy();
		ctx.set("sessionCopy", sessionCopy);
		if(logger.isDebugEnabled()){
			logger.info("Init sessionRun: " + sessionCopy);
		}
	}

	@Override
	public void run(IRunChain chain, RunContext ctx) {
		try {
			SessionHelper.SessionCopy sessionCopy = ctx.get("sessionCopy", SessionHelper.SessionCopy.class);
			SessionHelper.copySession(sessionCopy);
			LocaleContextHolder.setLocaleContext(new SimpleLocaleContext(sessionCopy.getLocale()));
			if(logger.isDebugEnabled()){
				logger.info("On sessionRun: " + sessionCopy);
			}
			chain.next();
		} finally {
			SessionHelper.clearSessionCopy();
			LocaleContextHolder.resetLocaleContext();
		}
	}

}
