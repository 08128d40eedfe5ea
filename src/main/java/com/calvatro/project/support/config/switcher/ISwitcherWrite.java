package com.calvatro.project.support.config.switcher;

import java.util.List;

public interface ISwitcherWrite {

    /**
     * Returns the generated IDs, or null when the store returns none.
     */
    long[] add(List<SwitchConfig> cfgs);

    /**
     * 产生多条sql, 返回值: 修改条数和companyId列表
     * @param cfgs
     * @return
     */
    Object[] update(List<SwitchConfig> cfgs);

    /**
     * 产生多条sql, 返回值: 修改条数和companyId列表
     * @param companyId
     * @param keys
     * @return
     */
    Object[] delete(Long companyId, String[] keys);

}
