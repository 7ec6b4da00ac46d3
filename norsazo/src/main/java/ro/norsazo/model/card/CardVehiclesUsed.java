/*
 * Groups vehicle-usage records into one list alongside an int pointer field; the pointer is stored
 * on its own and is never checked against the list's size.
 */
package ro.norsazo.model.card;

import java.util.ArrayList;

public class CardVehiclesUsed {
    private int vehiclePointerNewestRecord;
    private ArrayList<CardVehicleRecord> cardVehicleRecords;

    public CardVehiclesUsed(int vehiclePointerNewestRecord, ArrayList<CardVehicleRecord> cardVehicleRecords) {
        this.vehiclePointerNewestRecord = vehiclePointerNewestRecord;
        this.cardVehicleRecords = cardVehicleRecords;
    }

    public CardVehiclesUsed() {
        this.vehiclePointerNewestRecord = 0;
        // The default starts with an empty list, so callers can append records without a null
        // check.
        this.cardVehicleRecords = new ArrayList<CardVehicleRecord>();
    }

    public int getVehiclePointerNewestRecord() {
        return vehiclePointerNewestRecord;
    }

    public void setVehiclePointerNewestRecord(int vehiclePointerNewestRecord) {
        this.vehiclePointerNewestRecord = vehiclePointerNewestRecord;
    }

    /**
     * Returns the list itself, not a copy, so adding or removing records through it changes this
     * object directly.
     */
    public ArrayList<CardVehicleRecord> getCardVehicleRecords() {
        return cardVehicleRecords;
    }

    public void setCardVehicleRecords(ArrayList<CardVehicleRecord> cardVehicleRecords) {
        this.cardVehicleRecords = cardVehicleRecords;
    }
}
