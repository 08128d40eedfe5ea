/*
 * Key-value map that carries captured values from init to run.
 */
package com.calvatro.project.support.async;

import com.calvatro.util.BaseContext;

public class RunContext extends BaseContext<String, Object> {
}
