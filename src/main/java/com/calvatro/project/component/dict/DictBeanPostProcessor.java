/*
 * Hands each initialized IDict bean to DictManager's static registry, where a later bean of the
 * same type replaces the earlier one; every bean is returned unchanged.
 */
package com.calvatro.project.component.dict;

import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Registers every IDict bean with DictManager.
 */
public class DictBeanPostProcessor implements BeanPostProcessor {

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        if (bean instanceof IDict) {
            DictManager.register((IDict<?, ?>) bean);
        }
        return bean;
    }
}
