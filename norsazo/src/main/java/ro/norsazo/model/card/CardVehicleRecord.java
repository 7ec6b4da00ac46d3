/*
 * Holds one vehicle-usage entry as plain mutable state: two int odometer readings, two long time
 * values, a registration identification object, a short counter and two int keys. Either
 * constructor fills every field. Each setter replaces one field without checking it against the
 * others, so nothing here keeps begin at or below end, or first use at or before last use.
 */
package ro.norsazo.model.card;

import ro.norsazo.model.VehicleRegistrationIdentification;

public class CardVehicleRecord {
    /**
     * id and parentId are plain ints, and nothing in this class enforces a link between them; the
     * no-arg constructor sets both to 0, so 0 is what a record carries until keys are assigned.
     */
    private int id;
    private int vehicleOdometerBegin;
    private int vehicleOdometerEnd;
    private long vehicleFirstUse;
    private long vehicleLastUse;
    private VehicleRegistrationIdentification vehicleRegistrationIdentification;
    /**
     * Stored as a Java short, so a counter value above 32767 must be narrowed by the caller before
     * it reaches this class, and it would wrap to a negative number.
     */
    private short vuDataBlockCounter;
    private int parentId;

    public CardVehicleRecord(int id, int vehicleOdometerBegin, int vehicleOdometerEnd, long vehicleFirstUse, long vehicleLastUse, VehicleRegistrationIdentification vehicleRegistrationIdentification, short vuDataBlockCounter, int parentId) {
        this.id = id;
        this.vehicleOdometerBegin = vehicleOdometerBegin;
        this.vehicleOdometerEnd = vehicleOdometerEnd;
        this.vehicleFirstUse = vehicleFirstUse;
        this.vehicleLastUse = vehicleLastUse;
        this.vehicleRegistrationIdentification = vehicleRegistrationIdentification;
        this.vuDataBlockCounter = vuDataBlockCounter;
        this.parentId = parentId;
    }

    public CardVehicleRecord() {
        this.id = 0;
        this.vehicleOdometerBegin = 0;
        this.vehicleOdometerEnd = 0;
        this.vehicleFirstUse = 0l;
        this.vehicleLastUse = 0l;
        // Unlike the primitive fields, the registration starts as a fresh empty object rather than
        // null, so on this path getVehicleRegistrationIdentification returns a non-null value
        // until a caller replaces it.
        this.vehicleRegistrationIdentification = new VehicleRegistrationIdentification();
        this.vuDataBlockCounter = 0;
        this.parentId = 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public int getVehicleOdometerBegin() {
        return vehicleOdometerBegin;
    }

    public void setVehicleOdometerBegin(int vehicleOdometerBegin) {
        this.vehicleOdometerBegin = vehicleOdometerBegin;
    }

    public int getVehicleOdometerEnd() {
        return vehicleOdometerEnd;
    }

    public void setVehicleOdometerEnd(int vehicleOdometerEnd) {
        this.vehicleOdometerEnd = vehicleOdometerEnd;
    }

    public long getVehicleFirstUse() {
        return vehicleFirstUse;
    }

    public void setVehicleFirstUse(long vehicleFirstUse) {
        this.vehicleFirstUse = vehicleFirstUse;
    }

    public long getVehicleLastUse() {
        return vehicleLastUse;
    }

    public void setVehicleLastUse(long vehicleLastUse) {
        this.vehicleLastUse = vehicleLastUse;
    }

    public VehicleRegistrationIdentification getVehicleRegistrationIdentification() {
        return vehicleRegistrationIdentification;
    }

    public void setVehicleRegistrationIdentification(VehicleRegistrationIdentification vehicleRegistrationIdentification) {
        this.vehicleRegistrationIdentification = vehicleRegistrationIdentification;
    }

    public short getVuDataBlockCounter() {
        return vuDataBlockCounter;
    }

    public void setVuDataBlockCounter(short vuDataBlockCounter) {
        this.vuDataBlockCounter = vuDataBlockCounter;
    }
}
