/*
 * Reads areas and province/city/region units from the area table through JdbcDao's Query builder.
 * Every query picks the name column from the language string. Area lists and listUnit's lookups
 * also pass through addFilters, which excludes deleted and unavailable rows and turns each set
 * AreaQuery field into a condition. Units come from self-joins of the table, linking region to
 * city to province through parentCode. listUnit first finds matching codes by level, then runs one
 * joined query per level.
 */
package com.calvatro.project.support.config.area;

import com.calvatro.db.jdbc.JdbcDao;
import com.calvatro.db.jdbc.Query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.curator.shaded.com.google.common.collect.Lists;

public class DefaultAreaLoader implements IAreaLoader {

    private JdbcDao miscJdbcDao;

    public DefaultAreaLoader(JdbcDao miscJdbcDao) {
        this.miscJdbcDao = miscJdbcDao;
    }

    @Override
    public List<Area> list(AreaQuery query, String language) {
        // Any language other than "zh_CN" reads name_lan2 under the alias name, while null reads
        // name; for example, "en_US" reads name_lan2.
        String nameField = language != null && !"zh_CN".equals(language) ? "name_lan2" : "name";
        Query q = new Query()
            .select("id")
            .select("code")
            .select(nameField, "name")
            .select("abbreviation")
            .select("level")
            .select("`parentCode`", "parentCode")
            .select("tag")
            .select("extField1")
            .select("extField2")
            .select("extField3")
            .select("extField4")
            .select("extField5")
            ;
        // Rows come back sorted by code, ascending.
        q.from(Area.class).asc("code").setResultType(Area.class);
        addFilters(query, q, nameField);
        return miscJdbcDao.find(q);
    }

    @Override
    public AreaUnit getUnit(AreaUnitQuery query, String language) {
        // distinct collapses identical province/city/region rows produced by the joins.
        Query q = new Query().distinct();
        String nameField = language != null && !"zh_CN".equals(language) ? "name_lan2" : "name";
        q.select("p.code", "provinceCode");
        q.select("p."+nameField, "provinceName");
        q.select("c.code", "cityCode");
        q.select("c."+nameField, "cityName");
        q.select("r.code", "regionCode");
        q.select("r."+nameField, "regionName");
        // The region row is the base, so unprefixed columns, such as the name in the final
        // condition, refer to r.
        q.from(Area.class, "r");
        q.setDefaultPrefix("r");
            // Each region row is paired with its city, and that city with its province; the city
            // and province name filters are added only when given.
            q.join(Area.class, "c").on("c.code", "r.`parentCode`");
            if (query.getCityName() != null) {
                q.eq("c."+nameField, query.getCityName());
            }
            q.join(Area.class, "p").on("p.code", "c.`parentCode`");
            if (query.getProvinceName() != null) {
                q.eq("p."+nameField, query.getProvinceName());
            }
        q.where();
        // deleted and unavailable rows of every level are left out, as in listUnitByLevel
        for (String alias : new String[]{"p", "c", "r"}) {
            q.eq(alias + ".is_deleted", 0).eq(alias + ".is_available", 1);
        }
        // Matches the region by its name in the chosen language.
        q.eq(nameField, query.getRegionName());
        q.setResultType(AreaUnit.class);
        return miscJdbcDao.findOne(q);
    }

    @Override
    public List<AreaUnit> listUnit(AreaQuery query, String language) {

        // A given level skips the two-step lookup and uses the query directly on the joined
        // query's base table.
        if (query.getLevel() != null) {
            return listUnitByLevel(query, language, query.getLevel());
        }

        // The first step fetches only the code and level of the matching areas.
        Query q = new Query().select("code").select("level").from(Area.class).setResultType(Area.class);

        String nameField = language != null && !"zh_CN".equals(language) ? "name_lan2" : "name";

        addFilters(query, q, nameField);

        List<Area> list = miscJdbcDao.find(q);

        List<Integer> level1 = Lists.newLinkedList();
        List<Integer> level2 = Lists.newLinkedList();
        List<Integer> level3 = Lists.newLinkedList();

        List<AreaUnit> result = Lists.newArrayList();

        // Areas whose level is not 1, 2 or 3 produce no units.
        for (Area area : list) {
            if (area.getLevel() == 1) {
                level1.add(area.getCode());
            } else if (area.getLevel() == 2) {
                level2.add(area.getCode());
            } else if (area.getLevel() == 3) {
                level3.add(area.getCode());
            }
        }

        // Example: if the query matched province 1 and city 11, two joined queries run, one
        // restricted to province codes and one to city codes.
        if (!level1.isEmpty()) {
            AreaQuery aq = new AreaQuery();
            aq.setCodes(level1.toArray(new Integer[0]));
            result.addAll(listUnitByLevel(aq, language, 1));
        }

        if (!level2.isEmpty()) {
            AreaQuery aq = new AreaQuery();
            aq.setCodes(level2.toArray(new Integer[0]));
            result.addAll(listUnitByLevel(aq, language, 2));
        }

        if (!level3.isEmpty()) {
            AreaQuery aq = new AreaQuery();
            aq.setCodes(level3.toArray(new Integer[0]));
            result.addAll(listUnitByLevel(aq, language, 3));
        }

        // A unit reached from both a province and one of its cities is present twice before this
        // point. The HashSet keeps one by AreaUnit's equals, and the order from the queries is not
        // kept.
        return new ArrayList<>(new HashSet<>(result));
    }

    private List<AreaUnit> listUnitByLevel(AreaQuery query, String language, int level) {
        Query q = new Query().distinct();
        String nameField = language != null && !"zh_CN".equals(language) ? "name_lan2" : "name";
        q.select("p.code", "provinceCode");
        q.select("p."+nameField, "provinceName");
        q.select("c.code", "cityCode");
        q.select("c."+nameField, "cityName");
        q.select("r.code", "regionCode");
        q.select("r."+nameField, "regionName");
        // The level picks which alias is the base table and default prefix, so codes and the other
        // addFilters conditions apply to that level. For example, level 2 filters cities, and each
        // row pairs one of them with its province and one of its regions.
        if (level == 1) {
            q.from(Area.class, "p");
            q.setDefaultPrefix("p");
            q.join(Area.class, "c").on("p.code", "c.`parentCode`");
            q.join(Area.class, "r").on("c.code", "r.`parentCode`");
        } else if (level == 2) {
            q.from(Area.class, "c");
            q.setDefaultPrefix("c");
            q.join(Area.class, "p").on("p.code", "c.`parentCode`");
            q.join(Area.class, "r").on("c.code", "r.`parentCode`");
        } else if (level == 3) {
            q.from(Area.class, "r");
            q.setDefaultPrefix("r");
            q.join(Area.class, "c").on("c.code", "r.`parentCode`");
            q.join(Area.class, "p").on("p.code", "c.`parentCode`");
        }
        // the joined levels leave out deleted and unavailable rows too
        for (String alias : new String[]{"p", "c", "r"}) {
            q.eq(alias + ".is_deleted", 0).eq(alias + ".is_available", 1);
        }
        q.where();
        addFilters(query, q, nameField);
        q.setResultType(AreaUnit.class);
        return miscJdbcDao.find(q);
    }

    private void addFilters(AreaQuery query, Query q, String nameField) {
        // Deleted and unavailable rows are always excluded; each non-null query field then adds
        // one more condition.
        q.eq("`IS_DELETED`", 0)
                .eq("is_available", 1);
        if (query.getIds() != null) {
            q.in("id", query.getIds());
        }
        if (query.getCode() != null) {
            q.eq("code", query.getCode());
        }
        if (query.getCodes() != null) {
            q.in("code", query.getCodes());
        }
        if (query.getName() != null) {
            q.eq(nameField, query.getName());
        }
        if (query.getAbbreviation() != null) {
            q.eq("abbreviation", query.getAbbreviation());
        }
        if (query.getLevel() != null) {
            q.eq("level", query.getLevel());
        }
        if (query.getLevels() != null) {
            q.in("level", query.getLevels());
        }
        if (query.getParentCode() != null) {
            q.eq("`parentCode`", query.getParentCode());
        }
        if (query.getParentCodes() != null) {
            q.in("`parentCode`", query.getParentCodes());
        }
        if (query.getTag() != null) {
            q.eq("tag", query.getTag());
        }
    }
}
