/*
 * Describes where one numeric signal sits inside a CAN frame payload and how its raw bits scale to
 * a physical value, and converts in both directions. A definition is built from explicit values,
 * from a DBC message and signal, or from a Parcel, and it is not changed afterwards. getValue
 * masks the bit range with readBits and then applies factor and offset; toCanData undoes the
 * scaling so writeBits can place the raw value into a caller's BitSet. Two static tables turn
 * signal and unit codes into display text. writeToParcel and the Parcel constructor must keep the
 * same field order.
 */
package se.zalredex.machinelibraries.canservicelibrary;

import static java.util.Map.entry;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.BitSet;
import java.util.Map;

import se.zalredex.machinelibraries.canservicelibrary.dbc.DbcMessage;
import se.zalredex.machinelibraries.canservicelibrary.dbc.DbcSignal;

/**
 * Every field is final and set once by a constructor, so one instance can be shared between
 * readers; CREATOR is what lets Android rebuild it on the receiving side of a Parcel.
 */
public class MachineSignalDefinition implements Parcelable {
    /**
     * CAN identifier of the frame carrying this signal; toString prints it as eight upper-case hex
     * digits.
     */
    public final int canId;
    public final CanBus canBus;
    /**
     * Index of the signal's lowest bit, counted in BitSet order: bit 0 is the least significant
     * bit of byte 0 and bit 8 the least significant bit of byte 1; a negative value makes the
     * BitSet calls below throw IndexOutOfBoundsException.
     */
    public final byte bitPos;
    /**
     * Number of bits in the signal; 0 gives an empty mask, so readBits then returns 0.
     */
    public final byte bitLen;
    /**
     * Scale and offset give physical = raw * factor + offset in getValue, and toCanData inverts
     * that formula.
     */
    public final float factor;
    public final float offset;
    /**
     * Largest raw value; the DBC constructors derive it from the signal's maximum, offset and
     * scale.
     */
    public final long maxVal;
    /**
     * Key into rxIdToDesc; constructors that take no id store -1, which has no entry there.
     */
    public final int gslId;
    /**
     * Key into unitIdToDesc; the DBC constructors store 0, which that table names No_unit.
     */
    public final int unitCode;
    public final int timeout;

    /**
     * Fallback texts returned by the lookup methods when a code has no entry.
     */
    private static final String unknownRxSignal = "<Unknown>";
    private static final String unknownUnit = "<Unknown>";

    /**
     * Immutable map from gslId to display name; Map.ofEntries throws IllegalArgumentException
     * during class initialization on a duplicate key, so a new entry needs an unused id. The ids
     * are not contiguous (for example 14, 108 and 115 have no entry), and getRxSignalDesc covers
     * such gaps.
     */
    public static final Map<Integer, String> rxIdToDesc = Map.ofEntries(
            entry(1, "Machine speed"),
            entry(2, "Selected Directional Gear"),
            entry(3, "Hydoil temp"),
            entry(4 , "Engine totalfuel"),
            entry(5 , "Screed float"),
            entry(6 , "Mat temperature front"),
            entry(7 , "Mat temperature rear"),
            entry(8 , "Reverse gear selected"),
            entry(9 , "Attachment Lock/unlock"),
            entry(10, "Engine speed"),
            entry(11, "BJM1_Grip_Button_6_Gy"),
            entry(12, "BJM1_Grip_Button_7_Gy"),
            entry(13, "BJM2_Grip_Button_8_Gy"),
            entry(15, "UsUnitModSelected"),
            entry(16, "MatHandlerLED"),
            entry(17, "ScreedTypeSelect"),
            entry(18, "LH_ScreedWidthSt"),
            entry(19, "RH_ScreedWidthSt"),
            entry(20, "HeatingLeftSens"),
            entry(21, "HeatingELeftSens"),
            entry(22, "HeatingRightSens"),
            entry(23, "HeatingERightSen"),
            entry(24, "HeatingBaseSens"),
            entry(25, "LH_LvSensorValue"),
            entry(26, "LH_LvOverdriveLever"),
            entry(27, "RH_LvSensorValue"),
            entry(28, "RH_LvOverdriveLever"),
            entry(29, "HeatingStatusLeft"),
            entry(30, "HeatingStatusBase"),
            entry(31, "HeatingStatusExtLeft"),
            entry(32, "HeatingStatusRight"),
            entry(33, "HeatingStatusExtRight"),
            entry(34, "DistanceSinceStart"),
            entry(35, "CrwnProfSensorValue"),
            entry(36, "AugHeiSensorValue"),
            entry(37, "TampDeviceState"),
            entry(38, "TampSensorStatus"),
            entry(39, "TampCurrentRpm"),
            entry(40, "VibrDeviceState"),
            entry(41, "VibrSensorStatus"),
            entry(42, "VibrCurrentRpm"),
            entry(43, "LH_AugerSensor"),
            entry(44, "LH_AugerKeyLed"),
            entry(45, "LH_AugerOverride"),
            entry(46, "LH_ConveyorKeyLed"),
            entry(47, "LH_ConveyorOverride"),
            entry(48, "LH_ConveyorSensor"),
            entry(49, "RH_AugerSensor"),
            entry(50, "RH_PropelLeverOver"),
            entry(51, "RH_AugerKeyLed"),
            entry(52, "RH_AugerOverride"),
            entry(53, "RH_ConveyorKeyLed"),
            entry(54, "RH_ConveyorOverride"),
            entry(55, "RH_ConveyorSensor"),
            entry(56, "LeConveyorSpdReq"),
            entry(57, "RiConveyorSpdReq"),
            entry(58, "LeAugerSpdReq"),
            entry(59, "RiAugerSpdReq"),
            entry(60, "TamperSpdReq"),
            entry(61, "VibrationSpdReq"),
            entry(62, "TempBase"),
            entry(63, "TempRight"),
            entry(64, "TempLeft"),
            entry(65, "LimiterSetspd"),
            entry(66, "TempRightExt"),
            entry(67, "TempLeftExt"),
            entry(68, "IntLvlLeHeightSetup"),
            entry(69, "IntLvlRiHeightSetup"),
            entry(100, "AcceleratorPedalPosition1"),
            entry(101, "ActLockUpIsActivated_BB1"),
            entry(102, "ActLockUpSts"),
            entry(103, "ActualEnginePercentTorque"),
            entry(104, "EcoPwrPedlMod_BB1"),
            entry(105, "EngineFuelRate"),
            entry(106, "EnginePercentLoadAtCurrentSpd"),
            entry(107, "EngineReferenceTorque"),
            entry(109, "NominalFrictionPercentTorque"),
            entry(110, "OutpBrkP_BB1"),
            entry(111, "PrkgBrkAppld_BB1"),
            entry(112, "TransmissionCurrentGear"),
            entry(113, "TransmissionSelectedGear"),
            entry(114, "WheelBasedVehicleSpeed"),
            entry(116, "IsTrsmLockUpEnabled_BB2"),
            entry(117, "TqCnvrSlip_BB2"),
            entry(118, "TrsmDeclutchFromOperator_BB2"),
            entry(119, "TrsmDeclutchNeutReq_BB2"),
            entry(120, "Service Brakes Applied"),
            entry(121, "Machine in Motion"),
            entry(122, "Actual Gear"),
            entry(123, "Selected Speed Gear"),
            entry(124, "Selected Automatic Power Shift Mode"),
            entry(125, "FAPS enabled"),
            entry(126, "Engine Running"),
            entry(127, "BSS Status"),
            entry(128, "Regeneration Btn"),
            entry(129, "Function selector(BSS), Btn"),
            entry(130, "Automatic tilt Btn"),
            entry(131, "Float mode Btn"),
            entry(132, "Automatic lift Btn"),
            entry(133, "Return to dig Btn"),
            entry(134, "3rd hydraulic function Btn"),
            entry(135, "Transmission oil temp"),
            entry(136, "GNSS J1939 Seconds UTC"),
            entry(137, "GNSS J1939 Minutes UTC"),
            entry(138, "GNSS J1939 Hours UTC"),
            entry(139, "GNSS J1939 Days UTC"),
            entry(140, "GNSS J1939 Months UTC"),
            entry(141, "GNSS J1939 Years UTC"),
            entry(142, "GNSS J1939 Latitude"),
            entry(143, "GNSS J1939 Longitude"),
            entry(144, "GNSS J1939 Compass Bearing"),
            entry(145, "GNSS J1939 Vehicle Speed"),
            entry(146, "GNSS J1939 Altitude"),
            entry(147, "TrvDirFNRIndcn_Gy"),
            entry(148, "TrvSpeedModeIndcn_Gy"),
            entry(149, "PTWCModeIndcn_Gy"),
            entry(150, "ParkingBrkIndcn_Gy"),
            entry(151, "RototiltIndcn_Gy"),
            entry(152, "SensPBrk_Gy"),
            entry(153, "SnsrPAccrPedl_Gy"),
            entry(154, "SM_SwtCtrlLockout"),
            entry(155, "EJM1_Fingerroller_C_Position_Gy"),
            entry(156, "EJM1_Fingerroller_C_Positive_Gy"),
            entry(157, "EJM1_Fingerroller_C_Negative_Gy"),
            entry(158, "EJM1_Fingerroller_C_Neutral_Gy"),
            entry(159, "BJM1_Grip_Button_1_Gy"),
            entry(160, "BJM1_Grip_Button_2_Gy"),
            entry(161, "BJM1_Grip_Button_8_Gy"),
            entry(162, "BJM2_Grip_Button_7_Gy"),
            entry(163, "BJM2_Grip_Button_6_Gy"),
            entry(164, "BJM2_Grip_Button_2_Gy"),
            entry(165, "BJM2_Grip_Button_1_Gy"),
            entry(166, "BJM2_Grip_Button_4_Gy"),
            entry(167, "EngineRunningTime"),
            entry(168, "SM_PropVlvX3Le"),
            entry(169, "SM_PropVlvX3Ri"),
            entry(170, "SM_PropVlvX1Le"),
            entry(171, "SM_PropVlvX1P"),
            entry(172, "SM_PropVlvX1Ri"),
            entry(173, "SM_PropVlvX1P02"),
            entry(174, "SM_SteelWristRotSpd"),
            entry(175, "SM_SteelWristTiltSpd"),
            entry(176, "OverloadPress_Gy"),
            entry(177, "QuickfitSwt1"),
            entry(178, "QuickfitConfirmSwt"),
            entry(179, "SM_SnsrPAutoIdle"),
            entry(180, "TotalVehicleHoursBackup"),
            entry(181, "EngineOilTemperature"),
            entry(182, "EngineCoolantTemp_stat"),
            entry(183, "EngineStatus"),
            entry(184, "SM_X1FlowCtrlVlvVal"),
            entry(185, "SM_X1PCtrlVlvVal"),
            entry(186, "SwingAngle"),
            entry(187, "Gy_SwingProximitySensor"),
            entry(188, "Calibrated Boom Relative Angle"),
            entry(189, "Raw Boom Relative Angle"),
            entry(190, "Calibrated Tilt Linkage Relative Angle"),
            entry(191, "Raw Tilt Linkage Relative Angle"),
            entry(192, "Calibrated Bucket Relative Angle"),
            entry(193, "Location Based Machine Speed Limit Request"),
            entry(194, "Loaction Based Machine Speed Limit Quality Indicator"),
            entry(195, "TPMS Status Raw"),
            entry(196, "Paver Gear Switch Status"),
            entry(197, "QuickcouplerOpenStatus"),
            entry(198, "FuelLevel"),
            entry(199, "AdBlueLevel"),
            entry(200, "Attachment Acting"),
            entry(201, "Swing Acting"),
            entry(202, "Travel Acting"),
            entry(203, "X1 Acting"),
            entry(204, "X3 Acting"),
            entry(205, "RBBInstalled"),
            entry(206, "SteerAg"),
            entry(207, "TiltCylPosP"),
            entry(208, "BoomCylPosP"),
            entry(209, "AttachmentBrktInstalled"),
            entry(210, "EngineOilLevel"),
            entry(211, "EngineOilPressure"),
            entry(212, "DPFSootLevel"),
            entry(213, "TransmissionOilPressure_BB2"),
            entry(214, "BrakeAccumulatorPressure_BB2"),
            entry(215, "FrontAxleOilTemp_BB2"),
            entry(216, "RearAxleOilTemp_BB2"),
            entry(217, "CameraRqrd"),
            entry(218, "RadarDetnWarnSoundOn"),
            entry(219, "SecondsUTCOptional"),
            entry(220, "MinutesUTCOptional"),
            entry(221, "HoursUTCOptional"),
            entry(222, "MonthUTCOptional"),
            entry(223, "DayUTCOptional"),
            entry(224, "YearUTCOptional"),
            entry(225, "SecondsLocalOptional"),
            entry(226, "MinutesLocalOptional"),
            entry(227, "HoursLocalOptional"),
            entry(228, "MonthLocalOptional"),
            entry(229, "DayLocalOptional"),
            entry(230, "YearLocalOptional"),
            entry(231, "GPMECU3_TrsmOilFilStsIsCl_BB2"),
            entry(232, "GPMECU3_TrsmOilLvlClassn_BB2"),
            entry(233, "GPMECU3_TrsmOilPClassn_BB2"),
            entry(234, "GPMECU3_TrsmOilTPerc_BB2"),
            entry(235, "IsTrsmOilTHigh_BB2"),
            entry(236, "ThirdFctLvr"),
            entry(237, "BodyUp"),
            entry(238, "PayloadPercentage"),
            entry(239, "LoadIndicatorLights"),
            entry(240, "TotalVehicleHours"),
            entry(241, "WorkingCyclesWithOverload"),
            entry(242, "BodyUpCounter"),
            entry(243, "InstantaneousPayload"),
            entry(244, "TransportedPayload"),
            entry(245, "TotalDistance"),
            entry(246, "JoystickType"),
            entry(247, "DisplayOnOff"),
            entry(248, "PwrModSts"),
            entry(249, "CameraRotationKeyDemand"),
            entry(250, "SwtDmd_Audio_Mute"),
            entry(251, "mdlDistanceZ"),
            entry(252, "EngCtrlModLevelSelection_BB2"),
            entry(253, "MultiFunctionSelectionShort_BB2"),
            entry(254, "MultiFunctionSelectionLong_BB2"),
            entry(255, "X1WayType_BB2"),
            entry(256, "CDCSwtPosition_BB2"),
            entry(257, "TRConnectionSts_BB2"),
            entry(258, "TR_TiltAuxFct_HMI_BB2"),
            entry(259, "TiltBucketSelection_BB2"),
            entry(260, "ExtTimeData_ExtTime"),
            entry(261, "ScreenIdleTime"),
            entry(262, "X1DirectionChange_BB2"),
            entry(263, "X3DirectionChange_BB2"),
            entry(264, "TR_ChangeTiltDirection_HMI"),
            entry(265, "CameraViewSts"),

            entry(1000, "Left indication"),
            entry(1001, "Right indication"),
            entry(1002, "Lyft axle switch"),
            entry(1003, "Total distance"),
            entry(1004, "Engine hours"),
            entry(1005, "Forward Collision Warning"),
            entry(1006, "Hazard Light Switch"),
            entry(1007, "Yaw rate"),
            entry(1008, "Lateral acceleration"),
            entry(1009, "Longitudinal acceleration"),
            entry(1010, "LocalMinuteOffset"),
            entry(1011, "LocalHourOffset")

    );

    /**
     * Immutable map from unitCode to unit name with keys 0 through 84 in sequence; as with
     * rxIdToDesc a repeated key fails class initialization, while repeated names are allowed.
     */
    public static final Map<Integer, String> unitIdToDesc = Map.ofEntries(
            entry(0,  "No_unit"                        ),
            entry(1,  "Meters_per_square_second"       ),
            entry(2,  "Degree_angle"                   ),
            entry(3,  "Radian"                         ),
            entry(4,  "Revolution"                     ),
            entry(5,  "Radians_per_second"             ),
            entry(6,  "mAh"                            ),
            entry(7,  "Grams_per_litre"                ),
            entry(8,  "Grams_per_cc"                   ),
            entry(9,  "Decibel"                        ),
            entry(10,  "Percent"                        ),
            entry(11,  "Day"                            ),
            entry(12,  "Hour"                           ),
            entry(13,  "Minute"                         ),
            entry(14,  "Month"                          ),
            entry(15,  "Second"                         ),
            entry(16,  "Week"                           ),
            entry(17,  "Year"                           ),
            entry(18,  "Farad"                          ),
            entry(19,  "Coulomb"                        ),
            entry(20,  "E"                              ),
            entry(21,  "Faraday"                        ),
            entry(22,  "Franklin"                       ),
            entry(23,  "Siemens"                        ),
            entry(24,  "Ampere"                         ),
            entry(25,  "Henry"                          ),
            entry(26,  "Volt"                           ),
            entry(27,  "Ohm"                            ),
            entry(28,  "Kwh"                            ),
            entry(29,  "Joule"                          ),
            entry(30,  "L_per_h"                        ),
            entry(31,  "Gallon_per_h"                   ),
            entry(32,  "Dyne"                           ),
            entry(33,  "Kilogram_force"                 ),
            entry(34,  "Newton"                         ),
            entry(35,  "Pound_force"                    ),
            entry(36,  "Hertz"                          ),
            entry(37,  "Km_per_l"                       ),
            entry(38,  "Miles_per_gallon"               ),
            entry(39,  "Lambert"                        ),
            entry(40,  "Lux"                            ),
            entry(41,  "Centimeter"                     ),
            entry(42,  "Foot"                           ),
            entry(43,  "Inch"                           ),
            entry(44,  "Kilometer"                      ),
            entry(45,  "Meter"                          ),
            entry(46,  "Mile"                           ),
            entry(47,  "Millimeter"                     ),
            entry(48,  "Nautical_mile"                  ),
            entry(49,  "Yard"                           ),
            entry(50,  "Lumen"                          ),
            entry(51,  "Candela"                        ),
            entry(52,  "Maxwell"                        ),
            entry(53,  "Weber"                          ),
            entry(54,  "Gauss"                          ),
            entry(55,  "Tesla"                          ),
            entry(56,  "Gram"                           ),
            entry(57,  "Kilogram"                       ),
            entry(58,  "Metric_ton"                     ),
            entry(59,  "Ounce"                          ),
            entry(60,  "Pound"                          ),
            entry(61,  "Horsepower"                     ),
            entry(62,  "Watt"                           ),
            entry(63,  "Atmosphere"                     ),
            entry(64,  "Bar"                            ),
            entry(65,  "Inch_of_mercury"                ),
            entry(66,  "Millimeter_of_mercury"          ),
            entry(67,  "Pascal"                         ),
            entry(68,  "Revolutions_per_minute"         ),
            entry(69,  "Celsius"                        ),
            entry(70,  "Fahrenheit"                     ),
            entry(71,  "Kelvin"                         ),
            entry(72,  "Kilometers_per_hour"            ),
            entry(73,  "Knot"                           ),
            entry(74,  "Meters_per_second"              ),
            entry(75,  "Miles_per_hour"                 ),
            entry(76,  "Cubic_inch"                     ),
            entry(77,  "Cubic_metre"                    ),
            entry(78,  "Gallon_us"                      ),
            entry(79,  "Liter"                          ),
            entry(80,  "Ounce_liquid_us"                ),
            entry(81,  "Radians_per_second"             ),
            entry(82,  "Newton meter"                   ),
            entry(83,  "deci%"                        ),
            entry(84,  "Degrees_per_second"             )
    );

    /**
     * Stores the arguments unchanged with no range checks, so a bad bitPos or bitLen only surfaces
     * when a bit method runs.
     */
    public MachineSignalDefinition(int canId, CanBus canBus, byte bitPos, byte bitLen, float factor, float offset, long maxVal, int gslId, int unitCode, int timeout) {
        this.canId= canId;
        this.canBus = canBus;
        this.bitPos = bitPos;
        this.bitLen = bitLen;
        this.factor = factor;
        this.offset = offset;
        this.maxVal = maxVal;
        this.gslId = gslId;
        this.unitCode = unitCode;
        this.timeout = timeout;
    }

    public MachineSignalDefinition(int canId, CanBus canBus, byte bitPos, byte bitLen, float factor, float offset, long maxVal, int unitCode, int timeout) {
        // Delegates with gslId -1, so getRxSignalDesc on this definition yields the unknown text.
        this(canId, canBus, bitPos, bitLen, factor, offset, maxVal, -1, unitCode, timeout);
    }

    public MachineSignalDefinition(DbcMessage msg, CanBus canBus, DbcSignal dbcSig, int gslId){
        // Narrows start bit and length to byte, keeping only their low 8 bits, and computes maxVal
        // as (max - offset) / scale truncated toward zero: max 250, offset -40, scale 0.5 gives
        // 580. unitCode is fixed at 0 and timeout at 5000.
        this(msg.canId, canBus, (byte)dbcSig.startBit, (byte)dbcSig.length, dbcSig.scale, dbcSig.offset, (long) ((dbcSig.max - dbcSig.offset) / dbcSig.scale), gslId, 0, 5000);
    }

    public MachineSignalDefinition(DbcMessage msg, CanBus canBus, DbcSignal dbcSig){
        // Same derivation as the constructor above, but routed through the constructor that sets
        // gslId to -1.
        this(msg.canId, canBus, (byte)dbcSig.startBit, (byte)dbcSig.length, dbcSig.scale, dbcSig.offset, (long) ((dbcSig.max - dbcSig.offset) / dbcSig.scale), 0, 5000);
    }
        public MachineSignalDefinition(){
        // All-zero definition on CAN1: readBits gives 0 and getValue gives 0.0, because bitLen and
        // factor are both 0.
        this(0, CanBus.CAN1, (byte)0, (byte)0, 0, 0, 0, 0, 0, 0);
}

/**
 * Looks the id up and substitutes "<Unknown>" when the map has no entry; for example 14 or -1
 * gives "<Unknown>".
 */
public static String getRxSignalDesc(int gslId){
        String desc = rxIdToDesc.get(gslId);
        if(desc == null){
        desc = unknownRxSignal;
        }

        return desc;
        }

/**
 * Same fallback pattern as getRxSignalDesc, applied to unitIdToDesc.
 */
public static String getUnitDesc(int unitId){
        String desc = unitIdToDesc.get(unitId);
        if(desc == null){
        desc = unknownUnit;
        }

        return desc;
        }

@Override
public int describeContents(){
        // Returns 0 because the object writes no file descriptors into the Parcel.
        return 0;
        }

@Override
public void writeToParcel(Parcel dest,int flags){
        // The write order here is the read order of the private Parcel constructor; adding,
        // removing or reordering a field in one place without the other shifts every later read.
        dest.writeInt(canId);
        // CanBus is nested as a Parcelable, so it must be read back with readParcelable and a
        // class loader that can find CanBus.
        dest.writeParcelable(canBus,flags);
        dest.writeByte(bitPos);
        dest.writeByte(bitLen);
        dest.writeFloat(factor);
        dest.writeFloat(offset);
        dest.writeLong(maxVal);
        dest.writeInt(gslId);
        dest.writeInt(unitCode);
        dest.writeInt(timeout);
        }

/**
 * Used only through CREATOR; it reads the fields in exactly the order writeToParcel wrote them.
 */
private MachineSignalDefinition(Parcel in){
        canId=in.readInt();
        canBus=in.readParcelable(CanBus.class.getClassLoader());
        bitPos=in.readByte();
        bitLen=in.readByte();
        factor=in.readFloat();
        offset=in.readFloat();
        maxVal=in.readLong();
        gslId=in.readInt();
        unitCode = in.readInt();
        timeout = in.readInt();
        }

@Override
@NonNull
public String toString(){
        // canBus is left out of the text; canId 31 appears as "CanId:0x0000001F", followed by the
        // remaining fields joined with colons.
        return "CanId:"+String.format("0x%08X",canId)+":"+bitPos+":"+bitLen+":"+factor+":"+offset+":"+maxVal+":"+gslId+ ":" + unitCode + ":" + timeout;
        }

/**
 * Android looks up this static field by name when unparcelling; newArray only allocates an empty
 * typed array.
 */
public static final Parcelable.Creator<MachineSignalDefinition> CREATOR=new Parcelable.Creator<MachineSignalDefinition>(){
@Override
public MachineSignalDefinition createFromParcel(Parcel source){
        return new MachineSignalDefinition(source);
        }

@Override
public MachineSignalDefinition[] newArray(int size){
        return new MachineSignalDefinition[size];
        }
        };

public double getValue(byte[] data){
        // The raw value is always non-negative because readBits does not sign-extend; raw 100 with
        // factor 0.5 and offset -40 gives 100 * 0.5 - 40 = 10.0.
        return readBits(data)*(double)factor+offset;
        }

public long toCanData(double data){
        // Inverse of getValue, truncating toward zero: 10.0 gives (10 + 40) / 0.5 = 100 and 10.2
        // gives 100.4, stored as 100. With factor 0 the division yields infinity or NaN, which the
        // cast turns into Long.MAX_VALUE, Long.MIN_VALUE or 0.
        return (long)((data-offset)/factor);
        }

//region Bitmask functions
public byte[] readRawBits(byte[] src){
        // Keeps only the signal's bits, still at their payload positions and not shifted down.
        // toByteArray trims trailing zero bytes, so the result can be shorter than src and is
        // empty when every selected bit is 0. writeRawBits accepts this same bit layout.
        BitSet bitMask = new BitSet(64);
        bitMask.set(bitPos, bitPos+bitLen); // Set the bits that we need
        bitMask.and(BitSet.valueOf(src));

        return bitMask.toByteArray();
        }

/**
 * Same masking as readRawBits, then rebuilds the bytes as a little-endian long and shifts it
 * right. Example: bitPos 4, bitLen 8, src {0xAB, 0xCD} masks to {0xA0, 0x0D}, assembles 0x0DA0 and
 * shifts to 0xDA = 218.
 */
public long readBits(byte[] src){
        BitSet bitMask = new BitSet(64);
        bitMask.set(bitPos, bitPos+bitLen); // Set the bits that we need
        bitMask.and(BitSet.valueOf(src));

        long lBits = 0;
        byte[] bArray = bitMask.toByteArray();
        // Walks from the last byte down so that byte 0 ends up least significant; payload bits at
        // position 64 or above overflow out of the long and are lost.
        for (int i=bArray.length-1;i >= 0;i--) {
        lBits = lBits * 256 + (bArray[i] & 0xFF);
        }

        // An unsigned shift moves the signal's lowest bit to position 0 without sign extension.
        return lBits >>> bitPos;
        }

/**
 * Writes the low bitLen bits of data into bitPos onward and returns the same BitSet it was given,
 * leaving every other bit unchanged. Example: bitPos 4, bitLen 8, data 218 (0xDA) sets bits 4 to
 * 11 to 0,1,0,1,1,0,1,1. Bits of data above bitLen are ignored.
 */
public BitSet writeBits(BitSet bitSet,long data){
        for(int i=0;i<bitLen;i++){
        // Java takes a long shift count modulo 64, so for i of 64 or more this mask repeats low
        // bit positions.
        long mask=1L<<i;
        bitSet.set(bitPos+i,(data&mask)==mask);
        }
        return bitSet;
        }

/**
 * Copies the bits at the signal's own positions from data into bitSet without shifting, so data
 * must be laid out as readRawBits returns it. Positions past the end of data are cleared, because
 * BitSet.get reports false beyond its length.
 */
public BitSet writeRawBits(BitSet bitSet,byte[] data){
        // Create a bitset
        BitSet dataSet = BitSet.valueOf(data);
        for(int i=this.bitPos;i<this.bitPos+this.bitLen;i++){
        bitSet.set(i,dataSet.get(i));
        }
        return bitSet;
        }
        //endregion
        }
