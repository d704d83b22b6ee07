/*
 * Mutable holder for one project row: four strings with plain getters and setters and no checks,
 * so any of them may be null until set.
 */
package com.teltatec.eqb.bean;

/**
 * 项目列表的一条记录
 */
public class XmBean {
    private String companyName;
    /**
     * The finish time stays a string; nothing here parses it or checks its format.
     */
    private String finishTime;
    private String projectType;
    private String projectName;

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(String finishTime) {
        this.finishTime = finishTime;
    }

    public String getProjectType() {
        return projectType;
    }

    public void setProjectType(String projectType) {
        this.projectType = projectType;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }
}
