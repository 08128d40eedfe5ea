/*
 * Configures the ProjectTaskDecorator with SessionRun as its only step, carrying session state and
 * locale into each decorated task.
 */
package com.calvatro.project.support.session;

import com.google.common.collect.Lists;
import com.calvatro.project.support.async.IRun;
import com.calvatro.project.support.async.ProjectTaskDecorator;

public class SessionTaskDecorator extends ProjectTaskDecorator {

	public SessionTaskDecorator() {
		super(Lists.<IRun>newArrayList(new SessionRun()));
	}

}
