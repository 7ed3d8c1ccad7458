/*
 * Mutable holder of one video edit's settings: the input, output and watermarked-output video
 * paths, the cover image paths, duration, title and logo watermark path. It has no behaviour of
 * its own; every field is public and is set and read directly by other code.
 */
package com.yixia.xiaokaxiu.facedance.model;

/**
 * 视频编辑页面的视频视屏及特效设置model
 */

public class EditVideoModel {


/*－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－*/


    //输入的视屏地址
    public String inputVideoPath;

    //输出的视频路径
    public String outPutVideoPath;


    //输出的已经带了logo水印再次合成过的视频
    public String outPutLogoVideoPath;


/*－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
                                              封面配置模块
                               －－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－*/


    // 封面图片路径
    public String outPutVideoCoverPath;

    public String outputVideoCoverWebpPath;




/*－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
                               视频基础参数配置模块
                               －－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－*/

    // 视频时间
    public int videoTime;

    // 视屏标题
    public String videoTitle;


/*－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
                水印资源配置模块
                －－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－*/





    // 要添加的水印logo路径
    public String logoWaterMarkPath;


}
