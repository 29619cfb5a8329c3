/*
 * Holds one contribution's name with its deployment history, an ordered list of
 * ContributionDeployHistoryItem entries.
 */
package com.peldelia.system.impl.deploy;

import com.peldelia.ext.system.deploy.contribution.ContributionDeployHistoryItem;

import java.util.ArrayList;
import java.util.List;

public class ContributionDeployHistory {

    private String contributionName;

    private List<ContributionDeployHistoryItem> history = new ArrayList<ContributionDeployHistoryItem>();

    public ContributionDeployHistory() {
    }

    public String getContributionName() {
        return contributionName;
    }

    public void setContributionName(String contributionName) {
        this.contributionName = contributionName;
    }

    /**
     * Items are appended in call order; if the list is null, a new one is created first.
     */
    public void addHistoryItem(ContributionDeployHistoryItem item) {
        if (this.history == null) {
            this.history = new ArrayList<ContributionDeployHistoryItem>(5);
        }
        this.history.add(item);
    }


    /**
     * Returns the held list itself, so changes made by the caller show up in this object.
     */
    public List<ContributionDeployHistoryItem> getHistoryList() {
        return this.history;
    }

}
