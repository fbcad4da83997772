package it.norralor.livetalk;

public final class R {
  private R() {
  }

  public static final class color {
    public static int accent = 2131034137;

    public static int bg = 2131034146;

    public static int bubble_mine = 2131034157;

    public static int bubble_other = 2131034158;

    public static int muted = 2131034869;

    public static int overdue = 2131034872;

    public static int panel = 2131034873;

    public static int panel2 = 2131034874;

    public static int sender_blue = 2131034889;

    public static int text = 2131034896;

    private color() {
    }
  }

  public static final class drawable {
    public static int bg_avatar = 2131165305;

    public static int bg_badge = 2131165306;

    public static int bg_bubble_live = 2131165307;

    public static int bg_bubble_mine = 2131165308;

    public static int bg_bubble_other = 2131165309;

    public static int bg_call_btn = 2131165310;

    public static int bg_call_hangup = 2131165311;

    public static int bg_date_chip = 2131165312;

    public static int bg_dot = 2131165313;

    public static int bg_input = 2131165314;

    public static int bg_reply_quote = 2131165315;

    public static int bg_task_badge = 2131165316;

    public static int norralor_logo = 2131165325;

    public static int ic_launcher_fg = 2131165341;

    public static int ic_notify = 2131165349;

    private drawable() {
    }
  }

  public static final class id {
    public static int add_contact_btn = 2131230788;

    public static int add_contact_input = 2131230789;

    public static int attach_btn = 2131230799;

    public static int attach_file = 2131230800;

    public static int attach_icon = 2131230801;

    public static int attach_img = 2131230802;

    public static int attach_name = 2131230803;

    public static int attach_pending = 2131230804;

    public static int attach_pending_clear = 2131230805;

    public static int attach_pending_label = 2131230806;

    public static int attach_size = 2131230807;

    public static int avatar = 2131230812;

    public static int back_btn = 2131230813;

    public static int badge = 2131230814;

    public static int body = 2131230820;

    public static int brand_logo = 2131230823;

    public static int cal_root = 2131230830;

    public static int call_accept = 2131230831;

    public static int call_btn = 2131230832;

    public static int call_emoji = 2131230833;

    public static int call_peer = 2131230834;

    public static int call_reject = 2131230835;

    public static int call_status = 2131230836;

    public static int chat_sub = 2131230845;

    public static int chat_title = 2131230846;

    public static int conn_status = 2131230858;

    public static int context_latest = 2131230862;

    public static int conv_list = 2131230864;

    public static int date_label = 2131230872;

    public static int emoji_btn = 2131230906;

    public static int emoji_panel = 2131230907;

    public static int error = 2131230912;

    public static int font_btn = 2131230930;

    public static int incall_avatar = 2131230953;

    public static int incall_flip = 2131230954;

    public static int incall_flip_remote = 2131230955;

    public static int incall_hangup = 2131230956;

    public static int incall_mute = 2131230957;

    public static int incall_mute_lbl = 2131230958;

    public static int incall_peer = 2131230959;

    public static int incall_share = 2131230960;

    public static int incall_speaker = 2131230961;

    public static int incall_speaker_lbl = 2131230962;

    public static int incall_status = 2131230963;

    public static int input = 2131230966;

    public static int local_video = 2131230984;

    public static int login_btn = 2131230985;

    public static int logout_btn = 2131230986;

    public static int me_name = 2131231012;

    public static int messages = 2131231014;

    public static int mic_btn = 2131231015;

    public static int name = 2131231049;

    public static int new_group_btn = 2131231058;

    public static int online_dot = 2131231067;

    public static int password = 2131231090;

    public static int preview = 2131231101;

    public static int remote_video = 2131231107;

    public static int reply_name = 2131231108;

    public static int reply_quote = 2131231109;

    public static int reply_text = 2131231110;

    public static int requests_container = 2131231112;

    public static int search_btn = 2131231132;

    public static int search_count = 2131231135;

    public static int search_empty = 2131231137;

    public static int search_input = 2131231139;

    public static int search_list = 2131231140;

    public static int send_btn = 2131231148;

    public static int sender = 2131231149;

    public static int server = 2131231150;

    public static int sr_att = 2131231169;

    public static int sr_text = 2131231170;

    public static int sr_when = 2131231171;

    public static int sr_who = 2131231172;

    public static int status = 2131231183;

    public static int task_badge = 2131231202;

    public static int task_check = 2131231203;

    public static int task_delete = 2131231204;

    public static int task_descr = 2131231205;

    public static int task_due = 2131231206;

    public static int task_edit = 2131231207;

    public static int task_meta = 2131231208;

    public static int task_recur = 2131231209;

    public static int task_title = 2131231210;

    public static int tasks_add = 2131231211;

    public static int tasks_btn = 2131231212;

    public static int tasks_calendar = 2131231213;

    public static int tasks_empty = 2131231214;

    public static int tasks_filter = 2131231215;

    public static int tasks_list = 2131231216;

    public static int tasks_sub = 2131231217;

    public static int tasks_title = 2131231218;

    public static int tasks_view = 2131231219;

    public static int tf_descr = 2131231236;

    public static int tf_due = 2131231237;

    public static int tf_due_clear = 2131231238;

    public static int tf_recur = 2131231239;

    public static int tf_title = 2131231240;

    public static int time = 2131231241;

    public static int update_banner = 2131231264;

    public static int username = 2131231266;

    public static int video_btn = 2131231267;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_call = 2131427356;

    public static int activity_chat = 2131427357;

    public static int activity_incall = 2131427358;

    public static int activity_incall_video = 2131427359;

    public static int activity_login = 2131427360;

    public static int activity_main = 2131427361;

    public static int activity_search = 2131427362;

    public static int activity_tasks = 2131427363;

    public static int dialog_task = 2131427382;

    public static int item_conv = 2131427385;

    public static int item_msg_date = 2131427386;

    public static int item_msg_live = 2131427387;

    public static int item_msg_mine = 2131427388;

    public static int item_msg_other = 2131427389;

    public static int item_search = 2131427390;

    public static int item_task = 2131427391;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 2131689500;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_LiveTalk = 2131755559;

    private style() {
    }
  }

  public static final class xml {
    public static int file_paths = 2131886080;

    private xml() {
    }
  }
}
