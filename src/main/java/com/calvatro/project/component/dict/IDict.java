package com.calvatro.project.component.dict;

import java.util.Map;

/**
 * A dictionary bean: DictBeanPostProcessor registers it with DictManager under getDictType().
 */
public interface IDict<K, V> {

    Map<K, V> getDictMap();

    IDictType getDictType();
}
