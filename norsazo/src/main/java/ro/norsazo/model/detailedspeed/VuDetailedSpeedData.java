/*
 * Collects a list of detailed speed blocks together with a separate block count, an id and a
 * parent id, with plain getters and setters.
 */
package ro.norsazo.model.detailedspeed;

import java.util.ArrayList;

public class VuDetailedSpeedData {
    private int id;
    /**
     * Stored independently of the list: setting either leaves the other untouched, so a count of 3
     * beside a list of 2 blocks is possible unless the caller keeps them equal.
     */
    private int noOfSpeedBlocks;
    private ArrayList<VuDetailedSpeedBlock> vuDetailedSpeedBlocks;
    private int parentId;

    public VuDetailedSpeedData(int id, int noOfSpeedBlocks, ArrayList<VuDetailedSpeedBlock> vuDetailedSpeedBlocks, int parentId) {
        this.id = id;
        this.noOfSpeedBlocks = noOfSpeedBlocks;
        this.vuDetailedSpeedBlocks = vuDetailedSpeedBlocks;
        this.parentId = parentId;
    }

    public VuDetailedSpeedData() {
        this.id = 0;
        this.noOfSpeedBlocks = 0;
        this.vuDetailedSpeedBlocks = new ArrayList<>();
        this.parentId = 0;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getNoOfSpeedBlocks() {
        return noOfSpeedBlocks;
    }

    public void setNoOfSpeedBlocks(int noOfSpeedBlocks) {
        this.noOfSpeedBlocks = noOfSpeedBlocks;
    }

    /**
     * Returns the list held here, so adding a block through it changes this object without
     * updating noOfSpeedBlocks.
     */
    public ArrayList<VuDetailedSpeedBlock> getVuDetailedSpeedBlocks() {
        return vuDetailedSpeedBlocks;
    }

    public void setVuDetailedSpeedBlocks(ArrayList<VuDetailedSpeedBlock> vuDetailedSpeedBlocks) {
        this.vuDetailedSpeedBlocks = vuDetailedSpeedBlocks;
    }

}
