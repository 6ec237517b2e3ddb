package android.graphics; parcelable PointF;
