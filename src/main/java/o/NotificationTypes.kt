package o

import com.google.gson.reflect.TypeToken
import u.NotificationItem

/** Gson type of the stored follower notifications */
class FollowersType : TypeToken<List<NotificationItem>>()

/** Gson type of the stored new notifications */
class NotificationsType : TypeToken<List<NotificationItem>>()

/** Gson type of the stored notifications already seen */
class AlreadyViewedType : TypeToken<List<NotificationItem>>()
