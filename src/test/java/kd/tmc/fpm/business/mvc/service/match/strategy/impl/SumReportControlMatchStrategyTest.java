package kd.tmc.fpm.business.mvc.service.match.strategy.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import kd.bos.orm.Store;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchParam;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.service.match.strategy.IControlMatchStrategy;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import launcher.Launcher;

class SumReportControlMatchStrategyTest {

    /** Job 118 (summary org strategy): each match info also looks at the summary orgs above its report org. */
    @Test
    void addsParentOrgsAsSummaryOrgs() throws Exception {
        Store.clear();
        // org 1000 is the parent of orgs 1001 and 1002
        Launcher.load(IOUtils.toString(getClass().getResourceAsStream("/kd/tmc/fpm/business/mvc/service/impl/sumplan.json"),
                StandardCharsets.UTF_8));
        FundPlanSystem system = FpmServiceFactory.getBizService(IDimensionRepository.class).loadSystem(7L);
        List<MatchInfo> infos = new ArrayList<>();
        for (long org : new long[]{1001L, 1000L}) {
            MatchInfo info = new MatchInfo();
            info.setFundPlanSystem(system);
            info.setReportOrgId(org);
            info.setPeriodMemIds(Set.of(1101L));
            infos.add(info);
        }
        IControlMatchStrategy inner = new IControlMatchStrategy() {
            @Override
            public List<MatchInfo> getMatchInfoList(List<MatchParam> matchParamList) {
                return infos;
            }

            @Override
            public List<GroupReportData> getGroupReportDataList(List<MatchInfo> matchInfoList) {
                return new ArrayList<>();
            }
        };

        List<MatchInfo> result = new SumReportControlMatchStrategy(inner).getMatchInfoList(List.of());

        assertEquals(Set.of(1000L), result.get(0).getSumReportOrgIds());
        assertEquals(Set.of(), result.get(1).getSumReportOrgIds());
    }
}
