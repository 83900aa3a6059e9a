package cn.alletia.nga.plugin.tit;

public final class R {
  public static final class attr {
    public static int anim_res = cn.alletia.nga.library.R.attr.anim_res;
    public static int direction = cn.alletia.nga.library.R.attr.direction;
    public static int fill_color = cn.alletia.nga.library.R.attr.fill_color;
    public static int mark = cn.alletia.nga.library.R.attr.mark;
  }
  public static final class id {
    public static int right = cn.alletia.nga.library.R.id.right;
    public static int left = cn.alletia.nga.library.R.id.left;
  }

  public static final class string {
    public static int appName = cn.alletia.nga.library.R.string.appName;

  }

  public static final class styleable {
    public static int VoicePlayButton_anim_res = cn.alletia.nga.library.R.styleable.VoicePlayButton_anim_res;
    public static int VoicePlayButton_direction = cn.alletia.nga.library.R.styleable.VoicePlayButton_direction;
    public static int VoiceVolumeDisplay_fill_color = cn.alletia.nga.library.R.styleable.VoiceVolumeDisplay_fill_color;
    public static int VoiceVolumeDisplay_mark = cn.alletia.nga.library.R.styleable.VoiceVolumeDisplay_mark;
    public static int[] VoicePlayButton = cn.alletia.nga.library.R.styleable.VoicePlayButton;
    public static int[] VoiceVolumeDisplay = cn.alletia.nga.library.R.styleable.VoiceVolumeDisplay;
  }
}
