/*
 * Source of switch rows for a company; DefaultSwitcherRead reads them by JDBC.
 */
package com.calvatro.project.support.config.switcher;

import java.util.List;

public interface ISwitcherRead {

    List<SwitchConfig> list(Long companyId);

}
