/*
 * Exposes a fixed set of drawable resources as properties of one object; each property is built by
 * its matching init function only when first read, then reused.
 */
package dorderio.multiplatform.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ExperimentalResourceApi

/**
 * The opt-in lets this object use declarations marked ExperimentalResourceApi.
 */
@OptIn(ExperimentalResourceApi::class)
internal object CommonMainDrawable0 {
  /**
   * Kotlin's default lazy is synchronized, so init_ic_add runs at most once, even under concurrent
   * first reads.
   */
  public val `ic_add`: DrawableResource by 
      lazy { init_ic_add() }

  public val `ic_blink`: DrawableResource by 
      lazy { init_ic_blink() }

  public val `ic_close`: DrawableResource by 
      lazy { init_ic_close() }

  public val `ic_color_wheel_48dp`: DrawableResource by 
      lazy { init_ic_color_wheel_48dp() }

  public val `ic_cross`: DrawableResource by 
      lazy { init_ic_cross() }

  public val `ic_crown_circle`: DrawableResource by 
      lazy { init_ic_crown_circle() }

  public val `ic_flag_triangular`: DrawableResource by 
      lazy { init_ic_flag_triangular() }

  public val `ic_magic_wand`: DrawableResource by 
      lazy { init_ic_magic_wand() }

  public val `ic_regenerate`: DrawableResource by 
      lazy { init_ic_regenerate() }

  public val `ic_spark_big`: DrawableResource by 
      lazy { init_ic_spark_big() }

  public val `ic_spark_small`: DrawableResource by 
      lazy { init_ic_spark_small() }

  /**
   * Icons that are never read are never built.
   */
  public val `ic_style_placeholder`: DrawableResource by 
      lazy { init_ic_style_placeholder() }
}
