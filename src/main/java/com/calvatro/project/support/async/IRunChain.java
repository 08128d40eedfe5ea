/*
 * Callback a step invokes to hand control to the next step or task.
 */
package com.calvatro.project.support.async;

public interface IRunChain {

    void next();
}
