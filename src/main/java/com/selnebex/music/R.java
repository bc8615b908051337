package com.selnebex.music;

public final class R {
    public static final class animator {
        public static final int slide_in_left=0x7f050000;
        public static final int slide_in_right=0x7f050001;
        public static final int slide_out_left=0x7f050002;
        public static final int slide_out_right=0x7f050003;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int button_blue=0x7f090000;
        public static final int button_default=0x7f090001;
        public static final int button_grey=0x7f090002;
        public static final int button_non_default=0x7f090003;
        public static final int seek_bar=0x7f090004;
        public static final int sky_blue=0x7f090005;
        public static final int status_bar=0x7f090006;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f080000;
        public static final int main_activity_button_height=0x7f080001;
        public static final int main_activity_button_left_right_padding=0x7f080002;
        public static final int main_activity_button_top_bottom_padding=0x7f080003;
        public static final int main_activity_container_padding=0x7f080004;
    }
    public static final class drawable {
        public static final int add=0x7f020000;
        public static final int bg=0x7f020001;
        public static final int checkmark=0x7f020002;
        public static final int delete=0x7f020003;
        public static final int downvote=0x7f020004;
        public static final int downvote_off=0x7f020005;
        public static final int downvote_on=0x7f020006;
        public static final int end=0x7f020007;
        public static final int ic_launcher=0x7f020008;
        public static final int ic_search=0x7f020009;
        public static final int logo=0x7f02000a;
        public static final int pause=0x7f02000b;
        public static final int play=0x7f02000c;
        public static final int playpause=0x7f02000d;
        public static final int right=0x7f02000e;
        public static final int upvote=0x7f02000f;
        public static final int upvote_off=0x7f020010;
        public static final int upvote_on=0x7f020011;
    }
    public static final class id {
        public static final int bCreateRoom=0x7f0d0011;
        public static final int bJoinRoom=0x7f0d0013;
        public static final int com_spotify_sdk_login_webview=0x7f0d000e;
        public static final int com_spotify_sdk_login_webview_container=0x7f0d000d;
        public static final int etCreateRoom=0x7f0d000f;
        public static final int etJoinRoomPassphrase=0x7f0d0012;
        public static final int etPassphrase=0x7f0d0017;
        public static final int etPassword=0x7f0d0010;
        public static final int etSearch=0x7f0d0003;
        public static final int flMainActivityContainer=0x7f0d0000;
        public static final int ivAdd=0x7f0d0006;
        public static final int ivAlbumArt=0x7f0d001b;
        public static final int ivDown=0x7f0d000a;
        public static final int ivNext=0x7f0d001d;
        public static final int ivPlayPause=0x7f0d001c;
        public static final int ivUp=0x7f0d0009;
        public static final int llContainer=0x7f0d0014;
        public static final int lvSongs=0x7f0d0004;
        public static final int menu_settings=0x7f0d001e;
        public static final int mpvPlayer=0x7f0d0001;
        public static final int progressBar=0x7f0d001a;
        public static final int progressBarContainer=0x7f0d0019;
        public static final int rlAddContainer=0x7f0d0005;
        public static final int rlSearch=0x7f0d0002;
        public static final int rlVoteContainer=0x7f0d0007;
        public static final int sPlaylists=0x7f0d0016;
        public static final int tbExplicit=0x7f0d0015;
        public static final int tbRestrictGuestSongs=0x7f0d0018;
        public static final int tvArtistName=0x7f0d000c;
        public static final int tvSongName=0x7f0d000b;
        public static final int tvVoteCount=0x7f0d0008;
    }
    public static final class layout {
        public static final int activity_main=0x7f040000;
        public static final int activity_room=0x7f040001;
        public static final int cell_songinfo=0x7f040002;
        public static final int com_spotify_sdk_login_activity=0x7f040003;
        public static final int com_spotify_sdk_login_dialog=0x7f040004;
        public static final int fragment_create_room=0x7f040005;
        public static final int fragment_join_room=0x7f040006;
        public static final int fragment_main=0x7f040007;
        public static final int fragment_room_settings=0x7f040008;
        public static final int view_mediaplayer=0x7f040009;
    }
    public static final class menu {
        public static final int menu_room=0x7f0c0000;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f030000;
    }
    public static final class plurals {
        public static final int votes_text=0x7f0a0000;
    }
    public static final class raw {
        public static final int certificate=0x7f060000;
    }
    public static final class string {
        public static final int Ok=0x7f0b0000;
        public static final int add_songs=0x7f0b0001;
        public static final int app_name=0x7f0b0002;
        public static final int com_crashlytics_android_build_id=0x7f0b0003;
        public static final int com_spotify_sdk_login_progress=0x7f0b0004;
        public static final int com_spotify_sdk_redirect_host=0x7f0b0005;
        public static final int com_spotify_sdk_redirect_scheme=0x7f0b0006;
        public static final int create_room=0x7f0b0007;
        public static final int join_room=0x7f0b0008;
        public static final int no_songs_default=0x7f0b0009;
        public static final int room_created=0x7f0b000a;
        public static final int search=0x7f0b000b;
        public static final int search_spotify=0x7f0b000c;
    }
    public static final class style {
        public static final int NoActionBar=0x7f070000;
        public static final int XyloTheme=0x7f070001;
    }
}
