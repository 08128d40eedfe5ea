/*
 * Blocks a method call when its target's switch is turned off. The class is looked up for a
 * SwitchAnnotation, and that annotation's key is checked through Switcher.getBoolean. When the key
 * reads false, the call is skipped and null is returned; otherwise the call proceeds.
 */
package com.calvatro.project.support.config.switcher.interceptor;

import com.calvatro.project.support.config.switcher.Switcher;

import javax.annotation.Resource;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.web.servlet.HandlerInterceptor;

public class PluginSwitchInterceptor implements MethodInterceptor, HandlerInterceptor{
    @Resource
    private Switcher switcher;
    /** 根据SwitchAnnotation注解进行开关拦截
     */
    @Override
    public Object invoke(MethodInvocation mi) throws Throwable {
        // The annotation is read from the runtime class of the target object, and since
        // SwitchAnnotation is not @Inherited, it is found only when declared directly on that
        // class.
        SwitchAnnotation annotation = mi.getThis().getClass().getAnnotation(SwitchAnnotation.class);
        if (null != annotation && null != annotation.value() && !switcher.getBoolean(annotation.value())) {
            // The target method is never invoked here, so callers receive null whatever the
            // method's declared return type.
            return null;
        }
        return mi.proceed();
    }

}
