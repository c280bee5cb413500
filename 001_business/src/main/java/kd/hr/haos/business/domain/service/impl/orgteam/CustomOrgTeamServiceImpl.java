package kd.hr.haos.business.domain.service.impl.orgteam;

/**
 * 自定义组织团队服务，ServiceFactory 以 "ICustomOrgTeamService" 登记，
 * 通过无参构造创建一个共享实例。模块内尚无对它的调用，故暂无方法。
 */
public class CustomOrgTeamServiceImpl {

    public CustomOrgTeamServiceImpl() {
    }
}
