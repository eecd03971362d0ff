package aries.def;

import aries.annotaion.ClientDef;
import aries.util.FieldNameMap;

/**
 * 계측 자료 유형 정의. 
 * mx : measured values
 *
 */
@ClientDef
public class MxDef {
	
	/**
	 * No other code in this class uses 0, so 0 stays free to mean absent data.
	 */
	public static final short no_metrics_data = 0;

	/** 로딩된 클래스의 개수 */
    public final static short loaded_class = 100;
    
	/**
	 * Deprecated but still declared, so 102 stays taken and a new code must avoid it.
	 */
	@Deprecated
    public static final short sla_value = 102;
    
    /**
     * 110 sits just below the event-count block 111 to 119.
     */
    public static final short rt_event = 110;

    /* Agent 레벨에서 관리하는 이벤트 발생 통계 - 이벤트 유형 별 발생건수 */
    public static final short event_normal_count = 111;     // 일반
    public static final short event_warning_count = 112;    // 경고
    public static final short event_fatal_count = 113;      // 장애
    /**
     * The total is 115, not 114, because error_count below takes 114.
     */
    public static final short event_count = 115;            // 전체

    /** 해당 agent 에서 발생된 에러 개수 */
    public static final short error_count = 114;

    /* 인스턴스 합산 이벤트 통계 */
    public static final short sum_instance_event_normal_count = 116;    // 일반
    public static final short sum_instance_event_warning_count = 117;   // 경고
    public static final short sum_instance_event_fatal_count = 118;     // 장애
    /**
     * Same layout as the agent-level counts: 116 to 118 by severity and the total at 119. Each is
     * 5 above its agent-level code, e.g. 111 becomes 116 and 115 becomes 120 minus 1, i.e. 119
     * pairs with 115 by position only.
     */
    public static final short sum_instance_event_count = 119;           // 전체

    /** 현재 활동 중인 에이전트 계측 */
    public static final short alive_agent = 121;

    /** 활동 중인 인스턴스 계측 */
    public static final short alive_inst_count = 123;

    /** 활동 중인 사용자 수*/
    public final static short active_user = 104;
    /** 초당 사용자 요청 횟수 */
    public final static short user_req_rate = 105;
    /** 사용자 요청 간격 */
    public final static short user_req_interval = 106;
    /** 동시 접속 사용자 */
    public final static short concurrent_user= 107;
    /** 시간당 방문 횟수 */
    public static final short visit_hour = 108;
    /** 일단위 방문 횟수 */
    public static final short visit_day = 109;


    /** 활성화 서비스 계측 */
    public final static short active_service = 201;
    /** 활성화 SQL 계측 */
    public final static short active_sql = 202;
    /** 활성화 externalcall 계측 */
    public final static short active_externalcall = 203;
    
    /** 최대 활성화 서비스 개수 */
    public final static short max_active_service = 205;
    /**
     * Declared after max_active_service, but its value 204 is lower than 205.
     */
    public final static short bad_response_active_service = 204;

    
    /** 실행된 서비스 계측 */
    public final static short service_count = 301;
    /** 실행된 서비스 시간 계측 */
    public final static short service_time = 302;
    /** 실행된 서비스 오류 계측 */
    public final static short service_err_count = 303;
    /** 실행된 서비스 중 기준시간 초과 계측 */
    public final static short service_slow_count = 304;
    
    /**
     * The per-service breakdown is not in value order: sql 305, externalcall 306, fetch 307, rate
     * 308, cpu 309, and method 310.
     */
    public final static short service_sql_time = 305;
    public final static short service_method_time = 310;
    public final static short service_externalcall_time = 306;
    public final static short service_fetch_time = 307;     // 서비스 수행 도중 fetch 시간 합
    
    public final static short service_rate = 308;
    /** 최대 TPS */
    public final static short max_tps = 317;
    
    /* Service 가 수행되는 동안 소모된 CPU */
    public final static short service_cpu = 309;
 
    /* 기준시간을 초과한 서비스들 */
    public final static short heavy_service_count = 311;
    /**
     * Each heavy_* code pairs with a service_* code, but not at a fixed offset. Count 311 and time
     * 312 are 10 above 301 and 302, sql 313 and externalcall 314 are 8 above 305 and 306, fetch
     * 315 is 8 above 307, and cpu 316 is 7 above 309. Look up the pair; do not add an offset.
     */
    public final static short heavy_service_time = 312;
    public final static short heavy_service_sql_time = 313;
    public final static short heavy_service_externalcall_time = 314;
    public final static short heavy_service_fetch_time = 315;
    public final static short heavy_service_cpu = 316;
    
    /** 실행된 SQL 계측 */
    public final static short sql_count = 321;
    /** 실행된 SQL 시간 계측 */
    public final static short sql_time = 322;
    
    /** externalcall 호출 계측 */
    public final static short externalcall_count = 331;
    /** externalcall 지연 계측 */
    public final static short externalcall_time = 332;
    
   /**
    * fetch 수행 회수, ResultSet 이 가진 데이터에 대한 데이터 액세스 회수
    */
    public final static short fetch_count = 341;
    /**
     * fetch 수행 시간, ResultSet 이 가진 데이터에 대한 데이터 액세스 시간
     */
    public final static short fetch_time = 342;

    /* 프론트엔드 */
    /** 프론트엔드 DOM 로딩 및 구성 소요 시간 계측 (평균) */
    public final static short average_frontend_dom_time = 353;
    /** 프론트엔드 View 로딩 및 구성 소요 시간 계측 (평균) */
    public final static short average_frontend_render_time = 354;
    /** 프론트엔드 view 수신 소요 시간 계측 (평균) */
    public final static short average_frontend_network_time = 355;
    /** 프론트엔드 사용자 경험 Response 시간 계측 (평균) */
    public final static short average_frontend_time = 356;
    /** 프론트엔드 사용자 경험 측정 회수 */
    public final static short frontend_measure_count= 357;
    
    /** 자신의 PROCESS CPU 사용량 - per */
    public final static short proc_cpu = 401;
    /** SYSTEM CPU 사용량 - per */
    public final static short sys_cpu = 402;    
    /** PROC CPU 최고 사용량 - per */
    public final static short max_proc_cpu = 432;
    /** SYS CPU 최고 사용량 - per */
    public final static short max_sys_cpu = 433;

    /** Garbage Collection 소요 시간 */
    public static final short gc_time = 403;
    /** Garbage Collection 실행 횟수 */
    public static final short gc_count = 404;
    /** collection 횟수 */
    public static final short collection_count = 413;
    /** 가비지 컬렉션 시간 사용률 */
    public static final short gc_time_usage = 407;
    
    /**
     * 425 takes the place of the deprecated heap_detail at 405.
     */
    public static final short heap_detail_sun = 425;
    /** heap detail */
    @Deprecated
    public static final short heap_detail = 405;


    /** 예약된 heap 영역의 크기 */
    public static final short heap_committed = 426;

    /** heap 영역 사용량 */
    public static final short heap_used = 406;

    /** 힙 사용 백분율 */
    public static final short heap_usage = 427;
    
    /** pending 된 finalize 작업 - gauge */
    public final static short finalize_pending = 408;
    
    /** Non Heap 사용량 */
    public final static short nonheap_used = 409;
    
    /** 현재 daemon thread 정보. */
    public final static short thread_daemon = 410;
    /** 현재의 thread 정보. */
    public final static short thread_current = 411;
    /** 지금까지 생성된 Thread 개수 */
    public final static short thread_started = 412;
    
    /** File Descriptor 계측값 */
    public final static short file_count = 414;
    /** Socket 계측값 */
    public final static short socket_count = 415;
    

    /** 전체 system memory */
    public static final short sys_mem = 422;
    /**
     * 메모리 전체 대비 사용률 (%)
     */
    public static final short sys_mem_rate = 423;
    /**
     * 최대 sys_mem_rate 값
     */
    public static final short max_sys_mem_rate = 434;
    
    /** VM 프로세스 메모리 사용량 */
    public static final short proc_mem = 424;

    /**
     * Deprecated but still declared, so 418 and 419 stay taken.
     */
    @Deprecated
    public final static short sys_cpu_detail = 418;
    @Deprecated
    public final static short sys_cpu_core_detail = 419;

    /** 생성된 database connection 의 개수 */
    @Deprecated
    public static final short dbc_count = 420;
    /** 활성화 상태의 database connection 의 개수 (connection.close() 수행 되지 않은 커넥션의 개수) */
    @Deprecated
    public static final short dbc_active = 421;
    
	/** 활성화 DB Connection Pool Count; number of connections actively being used by application programs */
    public final static short average_db_pool_active_count = 428;
	/** 비활성화 DB Connection Pool Count; pool count - active count */
    public final static short average_db_pool_idle_count = 429;
	/** 전체 DB Connection Pool Count */
    public final static short average_db_pool_configured_count = 430;
	/** 최대 DB Connection Pool Active Count */
    public final static short max_db_pool_active_count = 431;
    
    
    /** 단위시간내에 발생하는 서비스 도착 레이트 */
    public final static short agent_arrival_rate = 601;
    /** 단위시간내에 에이젼트로부터 수집된 서비스 채널 사용량 */
    public final static short agent_service_rate = 602;
    /** 단위시간내에 에이젼트로부터 수집된 서비스 평균 응답시간 */
    public final static short agent_service_time = 603;
    /** 단위시간내에 에이젼트로부터 수신된 에러 서비스 횟수 */
    public final static short agent_error_rate = 604;
    /** 단위시간내에 에이젼트로부터 수집된 reject 횟수 */
    public final static short agent_reject_rate = 605;
    
    /**
     * The suffixes are not offsets: _0 is 606, _1 is 607, _3 is 608 and _8 is 609. Match them by
     * name.
     */
    public final static short agent_service_rate_0 = 606;
    public final static short agent_service_rate_1 = 607;
    public final static short agent_service_rate_3 = 608;
    public final static short agent_service_rate_8 = 609;

    /** 비즈니스 서비스실행과정의 성능정보 계측 - tps */
    public final static short biz_service_detail_rate = 621;
    /** 비즈니스 서비스실행과정의 성능정보 계측 - 응답시간 */
    public final static short biz_service_detail_time = 622;

	/**
	 * Built once from this class's fields when the class loads. All fields above are constants, so
	 * the order they are declared in does not matter to this map.
	 */
	public static FieldNameMap names = FieldNameMap.toMap(MxDef.class);
	/**
	 * Private so the class only holds metric codes.
	 */
	private MxDef() {
	}
}
