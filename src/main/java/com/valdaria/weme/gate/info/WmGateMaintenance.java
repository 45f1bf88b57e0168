package com.valdaria.weme.gate.info;

import com.valdaria.weme.util.DateUtil;

import java.util.Date;
import java.util.Map;

/**
 * 게임 서비스의 운영과 관련된 정보 클래스
 */
public class WmGateMaintenance extends WmGateObject {

    /**
     * Keys of the "maintenance" section of the gate response; getters return null, or an UNKNOWN
     * enum value, when a key is absent.
     */
    public static final String WM_GATE_MAINTENANCE_GAMECODE = "game";
    public static final String WM_GATE_MAINTENANCE_DOMAIN = "domain";
    public static final String WM_GATE_MAINTENANCE_REASON = "reason";
    public static final String WM_GATE_MAINTENANCE_BEGINDATE = "begin";
    public static final String WM_GATE_MAINTENANCE_ENDDATE = "end";
    /**
     * The constant names are crossed with the wire names: TYPE reads "maintenanceStyle" and RANGE
     * reads "maintenanceType". Keep that pairing when editing.
     */
    public static final String WM_GATE_MAINTENANCE_TYPE = "maintenanceStyle"; // 정기/임시
    public static final String WM_GATE_MAINTENANCE_RANGE = "maintenanceType"; // 도메인/게임
    public static final String WM_GATE_MAINTENANCE_MAINTENANCEID = "id";
    public static final String WM_GATE_MAINTENANCE_STATUS = "status";

    private static final String WM_GATE_MAINTENANCE_REGDATE = "regDate";
    private static final String WM_GATE_MAINTENANCE_REGUSER = "regUser";

    /**
     * 게임 서비스 운영 정보에 대한 정보 클래스의 Enum 타입
     */

    public enum WmGateMaintenanceType {
        /**
         * @brief 타입을 알 수 없다는 WmGateMaintenanceType의 Enum 값
         */
        WM_GATE_MAINTENANCE_TYPE_UNKNOWN,

        /**
         * @brief 정기 점검 작업이라는 WmGateMaintenanceType의 Enum 값
         */
        WM_GATE_MAINTENANCE_TYPE_REGULAR,

        /**
         * @brief 임시 점검 작업이라는 WmGateMaintenanceType의 Enum 값
         */
        WM_GATE_MAINTENANCE_TYPE_TEMPORARY
    }

    /**
     * 게임 서비스 운영 정보에 대한 적용 범위 클래스의 Enum 타입
     */
    public enum WmGateMaintenanceRange {
        /**
         * @brief 적용 범위를 알수 없는 WmGateMaintenanceRange의 Enum 값
         */
        WM_GATE_MAINTENANCE_RANGE_UNKNOWN,

        /**
         * @brief 도메인 단위로 운영 중이라는 WmGateMaintenanceRange의 Enum 값
         */
        WM_GATE_MAINTENANCE_RANGE_DOMAIN,

        /**
         * @brief 게임 단위로 운영 중이라는 WmGateMaintenanceRange의 Enum 값
         */
        WM_GATE_MAINTENANCE_RANGE_GAME
    }

    /**
     * Package-private so only WmGateInfo builds it from the "maintenance" sub-map.
     */
    WmGateMaintenance(Map<String, Object> json) {
        super(json);
    }

    /**
     * 운영 정보 ID를 반환하는 함수
     *
     * @return 운영 정보 ID
     */
    public String getMaintenanceId() {
        return (String) getObject(WM_GATE_MAINTENANCE_MAINTENANCEID);
    }

    /**
     * 운영 정보에 대한 추가 사항을 반환하는 함수
     *
     * @return 운영 정보에 대한 상세 정보
     */
    public String getReason() {
        return (String) getObject(WM_GATE_MAINTENANCE_REASON);
    }

    /**
     * 게임 서버들의 도메인을 반환하는 함수
     *
     * @return 운영된 게임 서버 도메인
     */
    public String getDomain() {
        return (String) getObject(WM_GATE_MAINTENANCE_DOMAIN);
    }

    /**
     * 게임의 구분 코드를 반환하는 함수
     *
     * @return 운영된 게임의 구분 코드
     */
    public String getGameCode() {
        return (String) getObject(WM_GATE_MAINTENANCE_GAMECODE);
    }

    /**
     * 게임 서비스에 대한 운영이 시작된 일자을 반환하는 함수
     *
     * @return 게임 서비스 운영 시작된 일자
     */
    public Date getBeginDate() {
        // Begin and end arrive as date strings converted by convertString14ToDate; what a missing
        // or malformed value yields depends on that utility.
        return DateUtil.convertString14ToDate((String) getObject(WM_GATE_MAINTENANCE_BEGINDATE));
    }

    /**
     * 게임 서비스에 대한 운영이 종료된 일자을 반환하는 함수
     *
     * @return 게임 서비스 운영 종료 일자
     */
    public Date getEndDate() {
        return DateUtil.convertString14ToDate((String) getObject(WM_GATE_MAINTENANCE_ENDDATE));
    }

    /**
     * 점검 형태(정기점검/임시점검/등)
     *
     * @return 점검 형태
     */
    public WmGateMaintenanceType getType() {
        String value = (String) getObject(WM_GATE_MAINTENANCE_TYPE);
        // Delegates to a case-insensitive mapping whose fallback is UNKNOWN, so a new style value
        // from the server never throws.
        return convertStringToMaintenanceType(value);
    }

    /**
     * 영향을 끼치는 범위(도메인/게임)
     *
     * @return 적용 범위
     */
    public WmGateMaintenanceRange getRange() {
        String value = (String) getObject(WM_GATE_MAINTENANCE_RANGE);
        // Same fallback rule as getType: only "domain" and "game" map to a known range.
        return convertStringToMaintenanceRange(value);
    }

    /**
     * 데이터의 상태 정보
     *
     * @return 상태 문자열
     */
    public String getStatus() {
        return (String) getObject(WM_GATE_MAINTENANCE_STATUS);
    }

    private Date getRegDate() {
        return DateUtil.convertString14ToDate((String) getObject(WM_GATE_MAINTENANCE_REGDATE));
    }

    private String getRegUser() {
        return (String) getObject(WM_GATE_MAINTENANCE_REGUSER);
    }

    private static WmGateMaintenanceType convertStringToMaintenanceType(String type) {
        WmGateMaintenanceType result;

        // A null or unrecognised type yields WM_GATE_MAINTENANCE_TYPE_UNKNOWN, because
        // equalsIgnoreCase on a literal returns false for null.
        if ("regular".equalsIgnoreCase(type)) {
            result = WmGateMaintenanceType.WM_GATE_MAINTENANCE_TYPE_REGULAR;
        } else if ("temporary".equalsIgnoreCase(type)) {
            result = WmGateMaintenanceType.WM_GATE_MAINTENANCE_TYPE_TEMPORARY;
        } else {
            result = WmGateMaintenanceType.WM_GATE_MAINTENANCE_TYPE_UNKNOWN;
        }

        return result;
    }

    private static WmGateMaintenanceRange convertStringToMaintenanceRange(String range) {
        WmGateMaintenanceRange result;

        // A null or unrecognised range yields WM_GATE_MAINTENANCE_RANGE_UNKNOWN for the same
        // reason.
        if ("domain".equalsIgnoreCase(range)) {
            result = WmGateMaintenanceRange.WM_GATE_MAINTENANCE_RANGE_DOMAIN;
        } else if ("game".equalsIgnoreCase(range)) {
            result = WmGateMaintenanceRange.WM_GATE_MAINTENANCE_RANGE_GAME;
        } else {
            result = WmGateMaintenanceRange.WM_GATE_MAINTENANCE_RANGE_UNKNOWN;
        }

        return result;
    }
}
