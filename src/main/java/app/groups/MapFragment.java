/*
 * Shows group members' reported positions as markers on a Google Maps view for the last speaker's
 * channel, with camera modes that either frame all members or follow the user. onCreateView picks
 * the channel and requests the map. onMapReady configures the map and sends bus message 6062 with
 * 1; onPause and a disconnect send it with 0. onSettingChanged calls refreshMarkers, which syncs
 * the markers array with GroupManager positions and may move the camera through fitCamera or
 * followMyLocation. needsInitialFit is kept in saved state, so the first refresh after a start or
 * a disconnect frames the view.
 */
package app.groups;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.raltevex.R;
import com.raltevex.activity.MainActivity;

import app.bluetooth.CallController;
import app.bluetooth.SettingsStore;
import app.messaging.EventBus;
import app.events.ActionListener;
import app.events.EventRouter;
import app.group.Channel;
import app.group.GroupManager;
import app.group.Position;
import util.EnumCode;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class MapFragment extends BaseStatusFragment implements OnMapReadyCallback {
   /**
    * Marker icons shared by all instances; loadMarkerIcon builds each one on first use, and it is
    * reused after that.
    */
   public static BitmapDescriptor pinnedMarkerIcon;
   public static BitmapDescriptor activeMarkerIcon;
   public static BitmapDescriptor groupMarkerIcon;
   public static BitmapDescriptor memberMarkerIcon;
   public static BitmapDescriptor offlineMarkerIcon;
   /**
    * The host activity, if it implements ActionListener. It is cast to MainActivity to call
    * setMode, so such a host must be a MainActivity.
    */
   public ActionListener hostListener;
   public SettingsStore settings;
   public MapView mapView;
   public GoogleMap map;
   /**
    * Maps member id to Marker for the current channel. Each marker's tag is the Position it was
    * last drawn from, and fitCamera reads its online flag.
    */
   public LongSparseArray markers = new LongSparseArray();
   /**
    * Own location from GroupManager; a zero coordinate means there is no fix.
    */
   public LatLng userPosition;
   /**
    * When true, the next refreshMarkers frames the camera once and clears the flag. It is set on
    * creation and after a disconnect.
    */
   public boolean needsInitialFit;
   /**
    * In followMyLocation, true makes the camera move instantly instead of animating.
    */
   public boolean cameraFollowing;
   public ImageView modeButton;
   public ImageView followButton;
   public ImageView pursuitButton;
   public TextView infoText;
   /**
    * Channel whose positions get markers, taken from the last speaker's channel.
    */
   public long currentChannelId;
   public final EventRouter refreshListener = new EventRouter(this, 9);

   /**
    * Chooses between zooming to a single point and framing a bounds box. With a valid own position
    * and no markers, it zooms to level 14 on the user. With no valid own position and exactly one
    * marker, it zooms on that marker, online or not. Otherwise the box starts from the own
    * position and grows by each online marker, leaving offline markers out. With neither, nothing
    * moves.
    */
   public final void fitCamera() {
      if (this.map != null) {
         LatLng singleTarget = null;
         if (isValidLatLng(this.userPosition)) {
            if (this.markers.size() == 0) {
               singleTarget = this.userPosition;
            }
         } else if (this.markers.size() == 1) {
            singleTarget = ((Marker)this.markers.get(this.markers.keyAt(0))).getPosition();
         }

         if (singleTarget != null) {
            this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(singleTarget, 14.0F));
            return;
         }

         LatLngBounds bounds = null;
         if (isValidLatLng(this.userPosition)) {
            bounds = new LatLngBounds(this.userPosition, this.userPosition);
         }

         for(int i = 0; i < this.markers.size(); ++i) {
            Marker marker = (Marker)this.markers.get(this.markers.keyAt(i));
            Position pos = (Position)marker.getTag();
            if (pos != null && pos.online) {
               LatLng latLng = marker.getPosition();
               if (bounds == null) {
                  bounds = new LatLngBounds(latLng, latLng);
               } else {
                  bounds = bounds.including(latLng);
               }
            }
         }

         if (bounds != null) {
            // Padding is 100 dp converted to pixels; on a screen with density 2.0 the box gets a
            // 200 px margin.
            int density = (int)(100.0F * this.getActivity().getResources().getDisplayMetrics().density);

            try {
               // newLatLngBounds throws if the map has not been laid out yet. The exception is
               // caught and the camera stays where it is.
               this.map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, density));
            } catch (Exception ignored) {
               ;
            }
         }
      }
   }

   /**
    * Centres on the user at zoom 14 when both a map and a valid position exist. In follow mode the
    * camera jumps; otherwise it animates.
    */
   public final void followMyLocation() {
      if (this.map != null && isValidLatLng(this.userPosition)) {
         try {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(this.userPosition, 14.0F);
            if (!this.cameraFollowing) {
               this.map.animateCamera(update);
            } else {
               this.map.moveCamera(update);
            }
         } catch (Exception ignored) {
            ;
         }

      }
   }

   /**
    * Rebuilds the markers for currentChannelId from GroupManager positions, reusing Marker
    * objects. Each reused marker is deleted from this.markers as it moves into currentMarkers.
    * After the loop, this.markers holds only markers without a matching position; these are
    * removed from the map, and the new array replaces the old one. The camera is then framed once
    * if needsInitialFit is set, or refit on every refresh while pursuit is on.
    */
   public final void refreshMarkers() {
      if (this.map != null) {
         GroupManager groups = GroupManager.getInstance();
         this.userPosition = groups.location;
         LongSparseArray positions = groups.positions;
         if (this.map != null) {
            LongSparseArray currentMarkers = new LongSparseArray();

            for(int i = 0; i < positions.size(); ++i) {
               Position position = (Position)positions.get(positions.keyAt(i));
               long memberId = position.id;
               Marker marker = (Marker)this.markers.get(memberId, null);
               LatLng latLng = position.position;
               // A position gets a marker only with a non-zero fix and a channel id equal to
               // currentChannelId; otherwise any existing marker is removed.
               if (isValidLatLng(latLng) && position.channelId == this.currentChannelId) {
                  if (marker == null) {
                     marker = this.map.addMarker((new MarkerOptions()).position(latLng).anchor(0.5F, 0.5F));
                     // When addMarker gives null, the position is skipped and left out of
                     // currentMarkers.
                     if (marker == null) {
                        continue;
                     }
                  } else {
                     this.markers.delete(memberId);
                     marker.setPosition(latLng);
                  }

                  // Every member marker gets a title and distance, except the one whose id equals
                  // the active group id.
                  if (GroupManager.getInstance().activeGroupId != position.id) {
                     marker.setTitle(GroupManager.getInstance().getGroupName(position.id));
                     LatLng myLoc = GroupManager.getInstance().location;
                     String distText = "";
                     Location myLocation = new Location("");
                     myLocation.setLatitude(myLoc.latitude);
                     myLocation.setLongitude(myLoc.longitude);
                     // Distance is shown only when both coordinates of the own location are
                     // non-zero; otherwise the snippet stays empty.
                     if (myLoc.latitude != 0.0 && myLoc.longitude != 0.0) {
                        Location markerLocation = new Location("");
                        markerLocation.setLatitude(latLng.latitude);
                        markerLocation.setLongitude(latLng.longitude);
                        NumberFormat df = new DecimalFormat("#.##");
                        float distMeters = myLocation.distanceTo(markerLocation);
                        // Under 1000 m the value is truncated to whole metres, e.g. 742.6 gives
                        // "742 m". From 1000 m up it is kilometres with up to two decimals, e.g.
                        // 1534 gives "1.53 Km".
                        if (distMeters < 1000.0F) {
                           distText = (int)distMeters + " m";
                        } else {
                           distText = df.format(distMeters / 1000.0F) + " Km";
                        }
                     }

                     marker.setSnippet(distText);
                  }

                  BitmapDescriptor icon = null;
                  // Online members get an icon by call status ordinal: 0 active, 1 and 2 member, 3
                  // group, 4 pinned. An offline member, or any other ordinal, falls through to the
                  // offline icon.
                  if (position.online) {
                     int status = EnumCode.ordinal(CallController.getInstance().getStatus(position.id));
                     if (status == 0) {
                        if (activeMarkerIcon == null) {
                           activeMarkerIcon = this.loadMarkerIcon(R.drawable.map_marker_active);
                        }

                        icon = activeMarkerIcon;
                     } else if (status == 1) {
                        if (memberMarkerIcon == null) {
                           memberMarkerIcon = this.loadMarkerIcon(R.drawable.map_marker_member);
                        }

                        icon = memberMarkerIcon;
                     } else if (status == 2) {
                        if (memberMarkerIcon == null) {
                           memberMarkerIcon = this.loadMarkerIcon(R.drawable.map_marker_member);
                        }

                        icon = memberMarkerIcon;
                     } else if (status == 3) {
                        if (groupMarkerIcon == null) {
                           groupMarkerIcon = this.loadMarkerIcon(R.drawable.map_marker_group);
                        }

                        icon = groupMarkerIcon;
                     } else if (status == 4) {
                        if (pinnedMarkerIcon == null) {
                           pinnedMarkerIcon = this.loadMarkerIcon(R.drawable.map_marker_pinned);
                        }

                        icon = pinnedMarkerIcon;
                     }
                  }

                  if (icon == null) {
                     if (offlineMarkerIcon == null) {
                        offlineMarkerIcon = this.loadMarkerIcon(R.drawable.map_marker_offline);
                     }

                     icon = offlineMarkerIcon;
                  }

                  marker.setIcon(icon);
                  // Markers whose raw status equals 4 are drawn above the others.
                  marker.setZIndex((float)(CallController.getInstance().getStatus(memberId) == 4 ? 1 : 0));
                  // Hiding and reshowing an open info window redraws it with the new title and
                  // snippet.
                  if (marker.isInfoWindowShown()) {
                     marker.hideInfoWindow();
                     marker.showInfoWindow();
                  }

                  // The tag carries the Position, so fitCamera can leave offline members out.
                  marker.setTag(position);
                  currentMarkers.put(memberId, marker);
               } else if (marker != null) {
                  marker.remove();
               }
            }

            // Removes the leftovers, i.e. markers whose member was not placed in currentMarkers
            // this pass.
            for(int i = 0; i < this.markers.size(); ++i) {
               ((Marker)this.markers.get(this.markers.keyAt(i))).remove();
            }

            this.markers = currentMarkers;
         }

         // On the first refresh with more than one marker, updatePursuitMode sets the button tint
         // and moves the camera according to the pursuit preference, and fitCamera then frames
         // everyone. With one marker or none, the camera centres on the user.
         if (this.needsInitialFit) {
            this.needsInitialFit = false;
            if (this.markers.size() > 1) {
               this.updatePursuitMode();
               this.fitCamera();
            } else {
               this.followMyLocation();
            }
         } else if (this.settings.preferences.getBoolean("map_pursuit", false)) {
            this.fitCamera();
         }
      }
   }

   /**
    * Rasterises the drawable at its intrinsic size into an ARGB_8888 bitmap and wraps it for the
    * map. createBitmap throws if either intrinsic dimension is not positive, so the resources must
    * have a fixed size.
    */
   public final BitmapDescriptor loadMarkerIcon(int resId) {
      Drawable drawable = this.getResources().getDrawable(resId);
      Canvas canvas = new Canvas();
      Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
      canvas.setBitmap(bitmap);
      drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
      drawable.draw(canvas);
      return BitmapDescriptorFactory.fromBitmap(bitmap);
   }

   /**
    * Stores the flag even before the views exist. The button image is updated only once
    * followButton is set, and onCreateView reapplies the current flag.
    */
   public final void setFollowing(boolean following) {
      this.cameraFollowing = following;
      if (this.followButton != null) {
         this.followButton.setImageResource(following ? R.drawable.map_follow_on : R.drawable.map_follow_off);
      }

   }

   /**
    * Null hides the label with INVISIBLE, which keeps its layout space; any other text shows it.
    */
   public final void showInfo(String text) {
      if (text == null) {
         this.infoText.setVisibility(View.INVISIBLE);
      } else {
         this.infoText.setVisibility(View.VISIBLE);
         this.infoText.setText(text);
      }

   }

   /**
    * Reads the map_pursuit preference, which defaults to false. When on, the button is tinted with
    * the accent colour and the camera frames all members; when off, it is tinted white and the
    * camera centres on the user.
    */
   public final void updatePursuitMode() {
      if (this.settings.preferences.getBoolean("map_pursuit", false)) {
         this.pursuitButton.setColorFilter(ContextCompat.getColor(this.getActivity(), R.color.accent));
         this.fitCamera();
      } else {
         this.pursuitButton.setColorFilter(Color.WHITE);
         this.followMyLocation();
      }

   }

   /**
    * Either coordinate equal to 0.0 counts as no position; for example, (0.0, 12.5) is rejected.
    */
   public static boolean isValidLatLng(LatLng latLng) {
      return latLng.latitude != 0.0 && latLng.longitude != 0.0;
   }

   @Override
   public final void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Request code 1 sends the host back to mode 0, provided the host implements ActionListener.
      if (requestCode == 1 && this.hostListener != null) {
         ((MainActivity)this.hostListener).setMode(0, true);
      }

   }

   @Override
   public final void onAttach(Activity activity) {
      super.onAttach(activity);
      if (activity instanceof ActionListener) {
         this.hostListener = (ActionListener)activity;
      }

   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Added here; onResume and onPause call register and unregister on it.
      EventBus.getInstance().addListener(this.refreshListener);
      this.settings = new SettingsStore(this.getActivity());
      this.userPosition = GroupManager.getInstance().location;
      // Initialises the maps library before loadMarkerIcon makes any BitmapDescriptorFactory call.
      MapsInitializer.initialize(this.getActivity());
   }

   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_map, container, false);
      this.followButton = view.findViewById(R.id.map_follow_button);
      this.followButton.setColorFilter(Color.WHITE);
      this.setFollowing(this.cameraFollowing);
      this.followButton.setOnClickListener(new OptionClickListener(this, 0));
      this.pursuitButton = view.findViewById(R.id.map_pursuit_button);
      this.pursuitButton.setImageResource(R.drawable.map_pursuit);
      this.mapView = view.findViewById(R.id.map_view);
      // MapView needs the fragment's lifecycle passed on to it. This onCreate pairs with the
      // onResume, onPause, onLowMemory, onSaveInstanceState and onDestroy calls below.
      this.mapView.onCreate(savedInstanceState);
      GroupManager groups = GroupManager.getInstance();
      Channel ch = groups.findChannel(groups.lastSpeakerId);
      // The map is set up only when the last speaker's channel exists and its id is not 1.
      // Otherwise the host switches to mode 0 and the map is never requested.
      if (ch != null && ch.id != 1L) {
         this.modeButton = view.findViewById(R.id.map_mode_button);
         this.modeButton.setOnTouchListener(new TouchHandler(this, 1));
         this.infoText = view.findViewById(R.id.map_info_text);
         this.modeButton.setImageResource(CallController.getInstance().muted ? R.drawable.map_mode_mic_off : R.drawable.map_mode_mic);
         this.showInfo(null);
         groups = GroupManager.getInstance();
         // currentChannelId decides which positions refreshMarkers draws.
         this.currentChannelId = groups.findChannel(groups.lastSpeakerId).id;
         // onMapReady runs later, once the map is ready.
         this.mapView.getMapAsync(this);
         // A fresh start frames the camera on the first refresh; after recreation, the saved init
         // flag decides.
         if (savedInstanceState == null) {
            this.needsInitialFit = true;
         } else {
            this.needsInitialFit = savedInstanceState.getBoolean("init");
         }

         return view;
      } else {
         if (this.hostListener != null) {
            ((MainActivity)this.hostListener).setMode(0, true);
         }

         return view;
      }
   }

   @Override
   public final void onDestroy() {
      super.onDestroy();
      this.mapView.onDestroy();
   }

   @Override
   public final void onDisconnected() {
      // Sends 6062 with 0, as onPause does, and sets needsInitialFit so the next refresh reframes
      // the camera.
      EventBus.getInstance().send(6062, 0, 0, null);
      this.modeButton.setImageResource(R.drawable.map_mode_mic_off);
      this.needsInitialFit = true;
      if (this.map != null) {
         // map.clear removes every marker from the map, and clearing the array drops the stale
         // references so refreshMarkers builds new markers.
         this.map.clear();
      }

      this.markers.clear();
   }

   @Override
   public final void onLowMemory() {
      super.onLowMemory();
      this.mapView.onLowMemory();
   }

   @Override
   public final void onMapReady(GoogleMap map) {
      this.map = map;
      // Forces the normal map type.
      if (this.map.getMapType() != GoogleMap.MAP_TYPE_NORMAL) {
         this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
      }

      this.map.getUiSettings().setCompassEnabled(false);
      this.map.getUiSettings().setZoomControlsEnabled(false);
      this.map.getUiSettings().setMapToolbarEnabled(false);
      // Applies the pursuit preference to the button tint and the camera as soon as a map exists.
      this.updatePursuitMode();
      // The pursuit button gets its listener only here, so it does nothing until the map is ready.
      this.pursuitButton.setOnClickListener(new OptionClickListener(this, 1));
      // Sends 6062 with 1, matching the 0 sent on pause and on disconnect.
      EventBus.getInstance().send(6062, 1, 0, null);
   }

   @Override
   public final void onSettingChanged(int type, int value) {
      // Type ordinal 0 shows the reconnecting label and icon. Ordinal 1 restores the mic icon and
      // hides the label. Ordinal 2 shows a name for value and the talking icon unless muted. Each
      // case refreshes the markers.
      switch(EnumCode.ordinal(type)) {
      case 0:
         this.showInfo(this.getString(R.string.map_reconnecting));
         this.refreshMarkers();
         this.modeButton.setImageResource(R.drawable.map_mode_reconnecting);
         break;
      case 1:
         // While an initial fit is still pending and a map exists, 6062 with 1 is sent again.
         if (this.needsInitialFit && this.map != null) {
            EventBus.getInstance().send(6062, 1, 0, null);
         }

         this.refreshMarkers();
         this.modeButton.setImageResource(CallController.getInstance().muted ? R.drawable.map_mode_mic_off : R.drawable.map_mode_mic);
         this.showInfo(null);
         break;
      case 2:
         String name;
         // A value of 1 gets the fixed "Test Echo" label instead of a group name lookup.
         if (value == 1L) {
            name = "Test Echo";
         } else {
            name = GroupManager.getInstance().getGroupName(value);
         }

         this.showInfo(name);
         this.refreshMarkers();
         if (!CallController.getInstance().muted) {
            this.modeButton.setImageResource(R.drawable.map_mode_talking);
         }
      }

   }

   @Override
   public final void onPause() {
      super.onPause();
      // 6062 with 0 is sent before the map view is paused.
      EventBus.getInstance().send(6062, 0, 0, null);
      this.mapView.onPause();
      this.refreshListener.unregister();
   }

   @Override
   public final void onResume() {
      super.onResume();
      this.mapView.onResume();
      this.refreshListener.register();
      GroupManager groups = GroupManager.getInstance();
      Channel ch = groups.findChannel(groups.lastSpeakerId);
      // Re-reads the channel. Id 1 hands the host back to mode 0 and returns before 6062 is sent.
      if (ch != null) {
         this.currentChannelId = ch.id;
         if (this.currentChannelId == 1L && this.hostListener != null) {
            ((MainActivity)this.hostListener).setMode(0, true);
            return;
         }
      }

      // 6062 with 1 is sent only once onMapReady has stored a map.
      if (this.map != null) {
         EventBus.getInstance().send(6062, 1, 0, null);
      }

   }

   @Override
   public final void onSaveInstanceState(Bundle outState) {
      // Keeps the pending-fit flag across recreation; onCreateView reads it back under init.
      outState.putBoolean("init", this.needsInitialFit);
      this.mapView.onSaveInstanceState(outState);
      super.onSaveInstanceState(outState);
   }
}
